// Stand-in for com.google.ads.consent.ConsentInfoUpdateListener of the ads consent SDK (no registry
// serves it). Written from the app's call sites only (an anonymous implementation in MainActivity).
package com.google.ads.consent;

/** Receives the answer of {@link ConsentInformation#requestConsentInfoUpdate}; called on the main thread. */
public interface ConsentInfoUpdateListener {
    /** The update succeeded; {@code consentStatus} is the status currently kept. */
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    /** The update could not be made; the kept status is unchanged. */
    void onFailedToUpdateConsentInfo(String errorDescription);
}
