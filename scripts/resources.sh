#!/bin/bash
# Unpacks the AAR dependencies (Maven puts no AAR on a class path) and compiles the app's and
# the libraries' resources with aapt into the R classes and the resource apk that Robolectric reads.
set -e
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r
PKGS=()
RES=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=$T/classes
    case "$aar" in */androidx/test/*) out=$T/test-aar-classes;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
  fi
  [ -d "$dir/res" ] && RES+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${ASSETS[@]}" \
  -S src/main/res "${RES[@]}" -I "$FRAMEWORK_RES" -J $T/generated-sources/r \
  ${EXTRA:+--extra-packages $EXTRA} -F $T/resources.ap_

# The stand-in web services (stubs/stubservices): this machine answers for their host names, with a
# certificate that the test JVM trusts.
if [ ! -f $T/stub-keystore.jks ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=stubservices -validity 3650 \
    -ext san=dns:suggestqueries.google.com,dns:api.openweathermap.org \
    -keystore $T/stub-keystore.jks -storetype JKS -storepass changeit -keypass changeit
  printf '127.0.0.1 localhost suggestqueries.google.com api.openweathermap.org\n' > $T/stub-hosts
fi
