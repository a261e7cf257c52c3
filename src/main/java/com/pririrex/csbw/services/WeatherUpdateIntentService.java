/*
 * Handles each weather-update request on the IntentService worker thread. It stops the updater
 * when weather is off, no widgets exist, automatic mode lacks permission, or no city is saved.
 * Automatic mode records the start time and hands off to WeatherUpdateWithLocationService.
 * Otherwise the saved city's id is used to fetch data, and widgets refresh only when the fetch
 * reports success.
 */
package com.pririrex.csbw.services;

import android.app.IntentService;
import android.content.Intent;

import com.pririrex.csbw.classes.Permissions;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.WeatherMode;

public class WeatherUpdateIntentService extends IntentService {
    private static final String TAG = "WeatherUpdateIntentService";

    public WeatherUpdateIntentService() {
        super("CSBW Weather Update Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Checked before either mode so that no fetch or location lookup runs when there is
        // nothing to display the result.
        if (PrefManager.getInstance().getWidgetWeatherMode() == WeatherMode.OFF || !Utils.hasWidgets(this)) {
            Utils.stopWeatherUpdate(this);
            return;
        }

        if (PrefManager.getInstance().getWidgetWeatherMode() == WeatherMode.AUTOMATIC) {
            if (Permissions.canAutomaticWeather(this)) {
                // Only the start time is recorded here; the location service does the fetch and
                // widget refresh itself.
                PrefManager.getInstance().setWeatherUpdaterStarted(System.currentTimeMillis());
                Intent locationIntent = new Intent(this, WeatherUpdateWithLocationService.class);
                startService(locationIntent);
            } else {
                Utils.stopWeatherUpdate(this);
            }

            return;
        }

        TitleAndId city = PrefManager.getInstance().getWidgetWeatherCity();
        if (city ==null) {
            Utils.stopWeatherUpdate(this);
            return;
        }

        PrefManager.getInstance().setWeatherUpdaterStarted(System.currentTimeMillis());
        // city.id is kept as a string, so Integer.parseInt throws NumberFormatException if it is
        // not numeric.
        if (Utils.updateWeatherData(this, Integer.parseInt(city.id))) {
            Utils.updateAllWidgets(this);
        }
    }
}
