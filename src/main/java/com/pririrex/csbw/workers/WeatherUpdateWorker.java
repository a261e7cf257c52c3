/*
 * Refreshes the home-screen widget weather as a WorkManager job and, in automatic mode, also finds
 * the device's city. A refresh thread loads weather for the stored city while location is sought
 * from GPS, then from the network provider, and a second thread maps the fix to the nearest city.
 * If that city differs, the refresh is restarted for it. Two nullable flags record the refresh
 * result and the detection outcome, and finishWorker completes the future only once both are set,
 * or at once if the job was cancelled.
 */
package com.pririrex.csbw.workers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.pririrex.csbw.classes.Defaults;
import com.pririrex.csbw.classes.Permissions;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.WeatherMode;
import com.pririrex.csbw.helpers.CitiesDatabaseHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class WeatherUpdateWorker extends ListenableWorker {
    private static final String TAG = WeatherUpdateWorker.class.getSimpleName();

    private class FindNearestCityTask extends Thread {

        private CallbackToFutureAdapter.Completer<Result> mCompleter;
        private TitleAndId mOldCity;
        private Location mLocation;

        FindNearestCityTask(CallbackToFutureAdapter.Completer<Result> completer, TitleAndId oldCity, Location myLocation) {
            mCompleter = completer;
            mOldCity = oldCity;
            mLocation = myLocation;
        }

        @Override
        public void run() {
            // The nearest city is saved and detection is marked finished before comparing. This
            // way the preference always holds the latest detection, and finishWorker can complete
            // once the weather result arrives. The lock keeps a running refresh from reporting in
            // between.
            TitleAndId newCity = CitiesDatabaseHelper.getInstance()
                    .findNearestCity(mLocation.getLatitude(), mLocation.getLongitude());
            if (newCity == null) {
                // No city to store: detection failed, as when no location is found.
                cityDetectionFailed(mCompleter);
                return;
            }
            synchronized (WeatherUpdateWorker.this) {
                PrefManager.getInstance().setWidgetWeatherCity(newCity);
                mCityDetectionFinished = true;

                // Ids are compared as parsed integers, so "042" and "42" count as the same city.
                int cityId = Integer.parseInt(newCity.id);
                if (mOldCity != null && Integer.parseInt(mOldCity.id) == cityId) {
                    Log.i(TAG, String.format("Detected city, still the same (%d).", cityId));
                    finishWorker(mCompleter);
                } else {
                    Log.i(TAG, String.format("Detected new city %d.", cityId));
                    // Clearing the flag makes finishWorker wait for the new city's result instead
                    // of finishing on the old city's refresh. The interrupted old task sees its
                    // flag under this same lock and drops its result.
                    mWeatherUpdateSuccessful = null;
                    if (mUpdateWeatherTask != null)
                        mUpdateWeatherTask.interrupt();
                    mUpdateWeatherTask = new UpdateWeatherTask(mCompleter, cityId);
                    mUpdateWeatherTask.start();
                }
            }
        }
    }

    private class UpdateWeatherTask extends Thread {
        private CallbackToFutureAdapter.Completer<Result> mCompleter;
        private int mCityId;

        UpdateWeatherTask(CallbackToFutureAdapter.Completer<Result> completer, int cityId) {
            mCompleter = completer;
            mCityId = cityId;
        }

        @Override
        public void run() {
            // Runs the blocking load on this worker thread, and widgets are redrawn only when it
            // succeeds.
            boolean success = Utils.updateWeatherData(getApplicationContext(), mCityId);
            if (success) {
                Utils.updateAllWidgets(getApplicationContext());
                Log.i(TAG, String.format("Weather data successfully updated for city %d.", mCityId));
            } else {
                Log.e(TAG, "No weather data loaded.");
            }

            synchronized (WeatherUpdateWorker.this) {
                // Checking the interrupt under the worker lock means a task replaced by
                // FindNearestCityTask never writes its result or calls finishWorker.
                if (this.isInterrupted())
                    return;

                mWeatherUpdateSuccessful = success;
            }
            finishWorker(mCompleter);
        }
    }

    /**
     * Stored city when the job began; FindNearestCityTask compares the detected city against it.
     */
    private TitleAndId mDetectedCity;
    private Location mDetectedLocation;
    /**
     * Both flags stay null until their step reports; a non-null value, true or false, lets
     * finishWorker decide.
     */
    private Boolean mCityDetectionFinished;
    private Boolean mWeatherUpdateSuccessful;

    /**
     * Set by the cancellation listener and checked at each step, so a stopped job ends early
     * rather than starting more work.
     */
    private boolean mIsStopped;

    private UpdateWeatherTask mUpdateWeatherTask;

    public WeatherUpdateWorker(Context context, WorkerParameters parameters) {
        super(Utils.updateLocale(context), parameters);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // The resolver's return value serves only as the future's debug label.
        return CallbackToFutureAdapter.getFuture(completer -> {
            Log.i(TAG, "Started...");
            completer.addCancellationListener(() -> mIsStopped = true,
                    AsyncTask.SERIAL_EXECUTOR);

            final Context context = getApplicationContext();
            // With weather off or no widgets placed, periodic updates are cancelled and the job
            // succeeds without loading anything.
            if (PrefManager.getInstance().getWidgetWeatherMode() == WeatherMode.OFF || !Utils.hasWidgets(context)) {
                Utils.stopWeatherUpdate(context);
                Log.i(TAG, "Stopped.");
                completer.set(Result.success());
                return TAG;
            }

            mDetectedCity = PrefManager.getInstance().getWidgetWeatherCity();
            if (PrefManager.getInstance().getWidgetWeatherMode() == WeatherMode.CITY &&
                    mDetectedCity == null) {
                Utils.stopWeatherUpdate(context);
                Log.i(TAG, "Stopped.");
                completer.set(Result.success());
                return TAG;
            }

            // A stored city is refreshed at once; in automatic mode this runs alongside location
            // detection and may be replaced if a different city is found.
            if (mDetectedCity != null) {
                PrefManager.getInstance().setWeatherUpdaterStarted(System.currentTimeMillis());
                mUpdateWeatherTask = new UpdateWeatherTask(completer, Integer.parseInt(mDetectedCity.id));
                mUpdateWeatherTask.start();
            }
            // In any mode other than automatic, detection is marked finished right away, so only
            // the weather result decides completion.
            if (PrefManager.getInstance().getWidgetWeatherMode() == WeatherMode.AUTOMATIC) {
                if (!Permissions.canAutomaticWeather(context)) {
                    PrefManager.getInstance().setWidgetWeatherCity(null);
                    Utils.stopWeatherUpdate(context);
                    Log.i(TAG, "Stopped.");
                    completer.set(Result.success());
                    return TAG;
                }
                PrefManager.getInstance().setWeatherUpdaterStarted(System.currentTimeMillis());
                startDetectingCurrentCity(completer, LocationManager.GPS_PROVIDER);
            } else
                mCityDetectionFinished = true;

            return TAG;
        });
    }

    /**
     * Sets up one provider's attempt: seeds the location with the last known fix, listens for a
     * fresh one, and sets a timeout that moves on to the next provider.
     */
    private void startDetectingCurrentCity(final CallbackToFutureAdapter.Completer<Result> completer, final String provider) {
        final LocationManager locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            mCityDetectionFinished = false;
            Log.e(TAG, "LocationManager not available.");
            finishWorker(completer);
            return;
        }

        // Whichever of a fix or a disabled provider comes first clears this flag, so the delayed
        // timeout does nothing afterwards.
        final AtomicBoolean timeoutActive = new AtomicBoolean(true);

        final LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (location == null)
                    return;

                timeoutActive.set(false);
                locationManager.removeUpdates(this);
                mDetectedLocation = location;
                Log.i(TAG, String.format("Location detected with provider \"%s\".", provider));
                finishDetectingLocation(completer);
            }
            public void onStatusChanged(String curProvider, int status, Bundle extras) {}
            public void onProviderEnabled(String curProvider) {}
            public void onProviderDisabled(String curProvider) {
                timeoutActive.set(false);
                locationManager.removeUpdates(this);
                if (mIsStopped)
                    finishWorker(completer);
                else
                    nextProvider(completer, curProvider);
            }
        };

        // A last known fix replaces the stored one only if newer, so during the network pass a GPS
        // fix from time 1000 is kept over a network fix from 900.
        final Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
        if (lastKnownLocation != null)
            if (mDetectedLocation == null || mDetectedLocation.getTime() < lastKnownLocation.getTime())
                mDetectedLocation = lastKnownLocation;

        // Zero minimum time and distance ask for updates as soon as any fix is available; the
        // listener removes itself after the first one.
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener);

        // The handler posts to the looper of the thread that calls this method.
        final Handler timerHandler = new Handler();
        timerHandler.postDelayed(() -> {
            if (!timeoutActive.get())
                return;

            Log.i(TAG, String.format("Location detection timeout for provider \"%s\".", provider));
            locationManager.removeUpdates(locationListener);
            if (mIsStopped)
                finishWorker(completer);
            else
                nextProvider(completer, provider);
        }, Defaults.WEATHER_LOCATION_TIMEOUT);
    }

    /**
     * Providers are tried in a fixed order: GPS, then network, then detection ends with whatever
     * location has been stored.
     */
    private void nextProvider(CallbackToFutureAdapter.Completer<Result> completer, String curProvider) {
        if (curProvider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
            startDetectingCurrentCity(completer, LocationManager.NETWORK_PROVIDER);
        else
            finishDetectingLocation(completer);
    }

    /**
     * A last known location still counts here, so the nearest city can be found even when both
     * providers time out.
     */
    private void finishDetectingLocation(CallbackToFutureAdapter.Completer<Result> completer) {
        if (mIsStopped)
            finishWorker(completer);
        else if (mDetectedLocation == null) {
            Log.e(TAG, "No location detected.");
            cityDetectionFailed(completer);
        } else {
            FindNearestCityTask task = new FindNearestCityTask(completer, mDetectedCity, mDetectedLocation);
            task.start();
        }
    }

    /**
     * false rather than null, so the worker can still finish, with failure, once the weather result
     * is in. With no stored city no refresh runs, so it fails at once.
     */
    private void cityDetectionFailed(CallbackToFutureAdapter.Completer<Result> completer) {
        mCityDetectionFinished = false;
        if (mUpdateWeatherTask == null)
            mWeatherUpdateSuccessful = false;
        finishWorker(completer);
    }

    /**
     * Cancellation completes with success, whatever the flags hold. Otherwise both flags must be
     * set, and the result is their AND: a refresh of true with detection false gives failure.
     */
    private void finishWorker(CallbackToFutureAdapter.Completer<Result> completer) {
        if (mIsStopped) {
            Log.i(TAG, "Cancelled.");
            completer.set(Result.success());
            return;
        }
        // Whichever step reports first returns here; the second step's call completes the future.
        if (mWeatherUpdateSuccessful == null || mCityDetectionFinished == null)
            return;
        boolean success = mWeatherUpdateSuccessful && mCityDetectionFinished;
        if (success)
            Log.i(TAG, "Finished, result = success.");
        else
            Log.e(TAG, "Finished, result = failure.");
        completer.set(success ? Result.success() : Result.failure());
    }
}
