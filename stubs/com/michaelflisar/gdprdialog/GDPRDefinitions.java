// Stand-in for com.michaelflisar.gdprdialog.GDPRDefinitions of the GDPR dialog library (no registry
// serves it). The app only uses ADMOB (passed to the GDPRSetup constructor).
package com.michaelflisar.gdprdialog;

/** Predefined networks for {@link GDPRSetup}. */
public final class GDPRDefinitions {

    /** Google's AdMob ad network. */
    public static final GDPRNetwork ADMOB =
            new GDPRNetwork("AdMob", "https://policies.google.com/technologies/ads");

    private GDPRDefinitions() {
    }
}
