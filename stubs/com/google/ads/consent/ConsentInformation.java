// Stand-in for com.google.ads.consent.ConsentInformation of the ads consent SDK (no registry serves it).
// Written from the app's call sites only. There is no consent server here: the status the app sets
// is kept in SharedPreferences and reported back on every update request, and the user's location
// is treated as unknown (so the app asks in-app, as it does inside the EEA).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/** Keeps the user's ad consent status; one instance per process, whatever Context is passed. */
public final class ConsentInformation {

    private static final String PREFS_NAME = "com.google.ads.consent.stub";
    private static final String KEY_STATUS = "consent_status";

    private static ConsentInformation sInstance;

    private final SharedPreferences mPrefs;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        mPrefs = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The shared instance; every Context gives the same state. */
    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConsentInformation(context);
        }
        return sInstance;
    }

    /**
     * Answers asynchronously, once, on the main thread: with the kept status, or with a failure
     * when no publisher id is given.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        if (listener == null) return;
        boolean hasId = false;
        if (publisherIds != null) {
            for (String id : publisherIds) {
                if (id != null && !id.trim().isEmpty()) {
                    hasId = true;
                    break;
                }
            }
        }
        final boolean valid = hasId;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onConsentInfoUpdated(readStatus());
                } else {
                    listener.onFailedToUpdateConsentInfo("No publisher id given");
                }
            }
        });
    }

    /** No location service is available, so the location is always "unknown". */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Keeps {@code status}; later update requests report it. {@code null} resets to UNKNOWN. */
    public void setConsentStatus(ConsentStatus status) {
        mPrefs.edit()
                .putString(KEY_STATUS, (status != null ? status : ConsentStatus.UNKNOWN).name())
                .apply();
    }

    private ConsentStatus readStatus() {
        String name = mPrefs.getString(KEY_STATUS, null);
        if (name != null) {
            try {
                return ConsentStatus.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // An unreadable value counts as no choice.
            }
        }
        return ConsentStatus.UNKNOWN;
    }
}
