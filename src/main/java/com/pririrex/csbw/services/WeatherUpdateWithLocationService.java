/*
 * Finds the device location by trying GPS and then the network provider, each for up to ten
 * seconds. It maps the fix to the nearest city and saves that city. It then fetches that city's
 * weather on a new thread and refreshes widgets before stopping. The listener, the timeout and
 * endService share mDetectedLocation and mIsStopped. A provider's last known location is kept as a
 * fallback, so a city can still be found when no fresh fix arrives.
 */
package com.pririrex.csbw.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.helpers.CitiesDatabaseHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class WeatherUpdateWithLocationService extends Service {
    private static final String TAG = "WeatherUpdateWithLocationService";

    private LocationManager mLocationManager;

    private Location mDetectedLocation;
    /**
     * Set when endService begins; provider-disabled and timeout callbacks check it so no further
     * provider is started after the service is ending.
     */
    private boolean mIsStopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        startDetectingCurrentCity(LocationManager.GPS_PROVIDER);
        // The service is not recreated with this intent if its process is killed.
        return START_NOT_STICKY;
    }

    private void endService() {
        mIsStopped = true;

        if (mDetectedLocation == null) {
            this.stopSelf();
            return;
        }

        // Only the weather fetch below moves to a worker thread; this lookup runs on whatever
        // thread called endService.
        final TitleAndId city = CitiesDatabaseHelper.getInstance().findNearestCity(mDetectedLocation.getLatitude(), mDetectedLocation.getLongitude());
        if (city == null) {
            this.stopSelf();
            return;
        }

        // Saved before the fetch, so the detected city persists even if the fetch fails.
        PrefManager.getInstance().setWidgetWeatherCity(city);

        final Context context = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Utils.updateWeatherData(context, Integer.parseInt(city.id))) {
                    Utils.updateAllWidgets(context);
                }

                // Runs whether or not the fetch succeeded, so the service always stops once a city
                // was found.
                WeatherUpdateWithLocationService.this.stopSelf();
            }
        }).start();
    }

    private void nextProvider(String lastProvider) {
        // GPS leads to the network provider; after the network provider, the service ends with
        // whatever location it holds, possibly only a last known one.
        if (lastProvider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
            startDetectingCurrentCity(LocationManager.NETWORK_PROVIDER);
        else {
            endService();
        }
    }

    private void startDetectingCurrentCity(String provider) {
        final String finalProvider = provider;
        // Cleared when the listener finishes with this provider, so the pending timeout for it
        // does nothing.
        final AtomicBoolean timeoutActive = new AtomicBoolean(true);
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location == null) return;
                timeoutActive.set(false);
                mLocationManager.removeUpdates(this);
                mDetectedLocation = location;
                endService();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                timeoutActive.set(false);
                mLocationManager.removeUpdates(this);
                if (!mIsStopped) nextProvider(provider);
            }
        };

        Location lastKnownLocation = mLocationManager.getLastKnownLocation(provider);
        if (lastKnownLocation != null) {
            // Keeps the newest last-known fix across providers; e.g. a GPS fix timed 1000 and a
            // network fix timed 2000 leaves the network fix.
            if (mDetectedLocation == null || mDetectedLocation.getTime() < lastKnownLocation.getTime()) {
                mDetectedLocation = lastKnownLocation;
            }
        }

        // Updates at least 5000 ms apart with no minimum distance; the first non-null fix ends the
        // search.
        mLocationManager.requestLocationUpdates(provider, 5000, 0, locationListener);
        // Give up on this provider after 10 seconds and move on to the next one
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when the listener already received a fix or saw the provider disabled.
                if (!timeoutActive.get()) return;
                mLocationManager.removeUpdates(locationListener);
                if (!mIsStopped) nextProvider(finalProvider);
            }
        }, 10000);
    }
}
