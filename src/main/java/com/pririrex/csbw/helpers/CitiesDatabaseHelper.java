/*
 * Reads a prebuilt SQLite cities database shipped as an app asset, offering a name search and a
 * nearest-city lookup. initInstance must run before getInstance is used, because until then
 * getInstance returns null and both queries would fail. findNearestCity turns the position into an
 * integer geohash, fetches the city at or just below it and the one just above it in geohash
 * order, measures the real distance to each and keeps the closer one.
 */
package com.pririrex.csbw.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.pririrex.csbw.classes.TitleAndId;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import bratania.android.geohash12.Geohash12;

public class CitiesDatabaseHelper extends SQLiteAssetHelper {
  public static final String ID = "_id";
  public static final String NAME = "name";
  public static final String COUNTRY = "country";
  public static final String GEOHASH = "int_geohash";
  private static final String DATABASE_NAME = "nw__weather_app_widget__open_weather_map_cities.sqlite";
  private static final int DATABASE_VERSION = 1;

  /**
   * Shared instance, null until initInstance runs; each later initInstance call replaces it.
   */
  private static CitiesDatabaseHelper mInstance;

  private CitiesDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public static void initInstance(Context context) {
    // Only the application context is kept, so the shared helper holds no reference to the calling
    // activity or service.
    mInstance = new CitiesDatabaseHelper(context.getApplicationContext());
  }

  public static CitiesDatabaseHelper getInstance() {
    return mInstance;
  }

  /**
   * Returns up to ten rows (id, name, country) whose name contains text anywhere, sorted by name;
   * an empty text matches every row. The caller must close the cursor.
   */
  public Cursor searchCities(String text) {

    String query = String.format(
            "select %s, %s, %s from cities\n"
                    + "where %s like ?\n"
                    + "order by %s limit 10",
            ID, NAME, COUNTRY,
            NAME,
            NAME);
    // The wildcards wrap the bound argument, so a % or _ typed by the user also acts as a LIKE
    // wildcard.
    Cursor cursor = getInstance().getReadableDatabase().rawQuery(query, new String[]{"%" + text + "%"});

    return cursor;
  }

  /**
   * Returns null when the table is empty: both distances stay at Float.MAX_VALUE, and the tie
   * picks tis[0], which was never set.
   */
  public TitleAndId findNearestCity(double latitude, double longitude) {
    long geohash = Geohash12.encodeInt(latitude, longitude);

    SQLiteDatabase database = getInstance().getReadableDatabase();
    TitleAndId[] tis = new TitleAndId[2];
    String query;
    // Each entry is a one-element array because Location.distanceBetween writes the metres into
    // results[0]. A side with no city (beyond either end of the table) stays farthest.
    float[][] distance = new float[][]{{Float.MAX_VALUE}, {Float.MAX_VALUE}};
    Cursor cursor;
    // Find nearest before
    query = String.format(
            "select %s, %s, %s, %s from cities\n"
                    + "where %s <= %d\n"
                    + "order by %s desc limit 1",
            ID, NAME, COUNTRY, GEOHASH,
            GEOHASH, geohash,
            GEOHASH);
    // Pass 0 runs the at-or-below query built above. Inside the try the query is then replaced by
    // the above query, which pass 1 runs.
    for (int x = 0; x < 2; ++x) {
      cursor = database.rawQuery(query, null);
      int idx_id = cursor.getColumnIndex(ID);
      int idx_name = cursor.getColumnIndex(NAME);
      int idx_country = cursor.getColumnIndex(COUNTRY);
      int idx_geohash = cursor.getColumnIndex(GEOHASH);

      try {
        if (cursor.moveToFirst()) {
          tis[x] = new TitleAndId(cursor.getString(idx_id),
                  String.format("%s (%s)",
                          cursor.getString(idx_name),
                          cursor.getString(idx_country)));
          double[] ll = Geohash12.decode(cursor.getLong(idx_geohash));
          Location.distanceBetween(ll[0], ll[1], latitude, longitude, distance[x]);
        }
        // Next query finds the nearest GeoHash that is greater than the requested one.
        query = String.format(
                "select %s, %s, %s, %s from cities\n"
                        + "where %s > %d\n"
                        + "order by %s limit 1",
                ID, NAME, COUNTRY, GEOHASH,
                GEOHASH, geohash,
                GEOHASH);
      } finally {
        cursor.close();
      }
    }
    // A tie goes to the city at or below the geohash; for example, 1200 m below against 800 m
    // above returns the city above.
    return distance[0][0] <= distance[1][0] ? tis[0] : tis[1];
  }
}
