// Stand-in for com.michaelflisar.gdprdialog.GDPR of the GDPR dialog library (no registry serves it).
// Written from the app's call sites: getInstance(), init(Context) from the Application, and
// showDialog(activity, setup, location) from an AppCompatActivity that implements IGDPRCallback.
// The dialog (GDPRConsentDialog, built in code) asks for personalised vs non-personalised ads; the
// choice is stored in SharedPreferences and reported to the activity's IGDPRCallback.
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

/** Keeps the user's consent choice and shows the dialog that asks for it. */
public final class GDPR {

    /** Implemented by the activity that shows the dialog. */
    public interface IGDPRCallback {
        /**
         * The user made a choice. {@code consentChanged} is true when it differs from the choice
         * stored before (the first choice always counts as a change).
         */
        void onConsentInfoUpdate(GDPRConsentState consentState, boolean consentChanged);

        /** Part of the callback contract; this stand-in never calls it. */
        void onConsentNeedsToBeRequested(GDPRPreperationData data);
    }

    static final String DIALOG_TAG = "com.michaelflisar.gdprdialog.GDPRConsentDialog";

    private static final String PREFS_NAME = "com.michaelflisar.gdprdialog.stub";
    private static final String KEY_CONSENT = "consent";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_DATE = "date";

    private static GDPR sInstance;

    private Context mContext;

    private GDPR() {
    }

    public static synchronized GDPR getInstance() {
        if (sInstance == null) {
            sInstance = new GDPR();
        }
        return sInstance;
    }

    /** Binds the store to the application; call once before the dialog is used. */
    public synchronized GDPR init(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        return this;
    }

    /**
     * Shows the consent dialog over {@code activity} unless it is already showing. Nothing is shown
     * once the activity has saved its state (the caller shows it only while resumed).
     */
    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(
            T activity, GDPRSetup setup, GDPRLocation location) {
        if (mContext == null) init(activity);
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved() || fm.findFragmentByTag(DIALOG_TAG) != null) return;
        GDPRConsentDialog dialog = GDPRConsentDialog.newInstance(
                setup != null ? setup : new GDPRSetup(),
                location != null ? location : GDPRLocation.IN_EAA_OR_UNKNOWN);
        try {
            dialog.showNow(fm, DIALOG_TAG);
        } catch (IllegalStateException e) {
            // A transaction is running right now: add the dialog with the next one.
            dialog.show(fm, DIALOG_TAG);
        }
    }

    /** Stores the choice and tells whether it differs from the stored one. */
    synchronized boolean storeConsent(Context context, GDPRConsentState state) {
        if (mContext == null) init(context);
        SharedPreferences prefs = prefs();
        GDPRConsent before = readConsent(prefs);
        prefs.edit()
                .putString(KEY_CONSENT, state.getConsent().name())
                .putString(KEY_LOCATION, state.getLocation() != null ? state.getLocation().name() : null)
                .putLong(KEY_DATE, state.getDate())
                .apply();
        return before != state.getConsent();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static GDPRConsent readConsent(SharedPreferences prefs) {
        String name = prefs.getString(KEY_CONSENT, null);
        if (name != null) {
            try {
                return GDPRConsent.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // An unreadable value counts as no choice.
            }
        }
        return GDPRConsent.UNKNOWN;
    }
}
