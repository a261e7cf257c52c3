// Stand-in for com.michaelflisar.gdprdialog.GDPRConsentState of the GDPR dialog library (no registry
// serves it). The app calls only getConsent(); the stand-in also records the location and the time
// of the choice, which are stored with it.
package com.michaelflisar.gdprdialog;

/** A consent choice as stored by {@link GDPR}. */
public final class GDPRConsentState {

    private final GDPRConsent mConsent;
    private final GDPRLocation mLocation;
    private final long mDate;

    GDPRConsentState(GDPRConsent consent, GDPRLocation location, long date) {
        mConsent = consent != null ? consent : GDPRConsent.UNKNOWN;
        mLocation = location;
        mDate = date;
    }

    /** The chosen consent; UNKNOWN when nothing was chosen. */
    public GDPRConsent getConsent() {
        return mConsent;
    }

    GDPRLocation getLocation() {
        return mLocation;
    }

    long getDate() {
        return mDate;
    }

    @Override
    public String toString() {
        return "GDPRConsentState{consent=" + mConsent + ", location=" + mLocation + ", date=" + mDate + "}";
    }
}
