// Stand-in for com.michaelflisar.gdprdialog.GDPRNetwork of the GDPR dialog library (no registry
// serves it). Only the type of GDPRDefinitions.ADMOB is needed by the app; the stand-in keeps a
// display name and a privacy-policy address, which the consent dialog lists as links.
package com.michaelflisar.gdprdialog;

/** An ad (or analytics) network named in the consent dialog. */
public final class GDPRNetwork {

    private final String mName;
    private final String mPrivacyPolicyUrl;

    GDPRNetwork(String name, String privacyPolicyUrl) {
        mName = name;
        mPrivacyPolicyUrl = privacyPolicyUrl;
    }

    String getName() {
        return mName;
    }

    String getPrivacyPolicyUrl() {
        return mPrivacyPolicyUrl;
    }
}
