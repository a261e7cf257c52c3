// Stand-in for com.michaelflisar.gdprdialog.GDPRConsent of the GDPR dialog library (no registry
// serves it). Written from the app's call sites: the app compares against PERSONAL_CONSENT; the other
// values are the stand-in's own (no choice yet / non-personalised ads only).
package com.michaelflisar.gdprdialog;

/** The choice made in the consent dialog. */
public enum GDPRConsent {
    /** Nothing chosen yet. */
    UNKNOWN,
    /** Only non-personalised ads are accepted. */
    NON_PERSONAL_CONSENT,
    /** Personalised ads are accepted. */
    PERSONAL_CONSENT
}
