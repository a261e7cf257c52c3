// Stand-in for com.google.ads.consent.ConsentStatus of the ads consent SDK (no registry serves it).
// Written from the app's call sites only: the three states the app compares against.
package com.google.ads.consent;

/** The user's ad consent as kept by {@link ConsentInformation}. */
public enum ConsentStatus {
    /** No choice made yet. */
    UNKNOWN,
    /** The user accepted only non-personalised ads. */
    NON_PERSONALIZED,
    /** The user accepted personalised ads. */
    PERSONALIZED
}
