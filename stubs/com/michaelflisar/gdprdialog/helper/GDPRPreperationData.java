// Stand-in for com.michaelflisar.gdprdialog.helper.GDPRPreperationData of the GDPR dialog library (no
// registry serves it). The app uses it only as the parameter type of
// GDPR.IGDPRCallback.onConsentNeedsToBeRequested; the stand-in never calls that method (it does no
// network preparation), so the class carries no data.
package com.michaelflisar.gdprdialog.helper;

/** Result of a preparation step before asking for consent (unused by this stand-in). */
public final class GDPRPreperationData {

    public GDPRPreperationData() {
    }
}
