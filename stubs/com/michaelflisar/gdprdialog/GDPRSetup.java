// Stand-in for com.michaelflisar.gdprdialog.GDPRSetup of the GDPR dialog library (no registry serves
// it). Members are the ones the app calls: the constructor taking the networks, withPrivacyPolicy and
// withForceSelection (both return the setup so calls may be chained).
package com.michaelflisar.gdprdialog;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** What the consent dialog shows and whether the user must choose. */
public final class GDPRSetup {

    private static final String ARG_NAMES = "gdpr_setup_network_names";
    private static final String ARG_URLS = "gdpr_setup_network_urls";
    private static final String ARG_POLICY = "gdpr_setup_privacy_policy";
    private static final String ARG_FORCE = "gdpr_setup_force_selection";

    private final List<GDPRNetwork> mNetworks;
    private String mPrivacyPolicyUrl;
    private boolean mForceSelection;

    /** The networks the dialog names; null entries are skipped. */
    public GDPRSetup(GDPRNetwork... networks) {
        mNetworks = new ArrayList<>();
        if (networks != null) {
            for (GDPRNetwork n : networks) {
                if (n != null) mNetworks.add(n);
            }
        }
    }

    /** The app's own privacy policy, linked from the dialog. */
    public GDPRSetup withPrivacyPolicy(String url) {
        mPrivacyPolicyUrl = url;
        return this;
    }

    /** When true the dialog can only be closed by choosing. */
    public GDPRSetup withForceSelection(boolean force) {
        mForceSelection = force;
        return this;
    }

    List<GDPRNetwork> getNetworks() {
        return mNetworks;
    }

    String getPrivacyPolicyUrl() {
        return mPrivacyPolicyUrl;
    }

    boolean isForceSelection() {
        return mForceSelection;
    }

    /** Writes the setup into fragment arguments, so the dialog can be recreated. */
    void writeTo(Bundle bundle) {
        String[] names = new String[mNetworks.size()];
        String[] urls = new String[mNetworks.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mNetworks.get(i).getName();
            urls[i] = mNetworks.get(i).getPrivacyPolicyUrl();
        }
        bundle.putStringArray(ARG_NAMES, names);
        bundle.putStringArray(ARG_URLS, urls);
        bundle.putString(ARG_POLICY, mPrivacyPolicyUrl);
        bundle.putBoolean(ARG_FORCE, mForceSelection);
    }

    static GDPRSetup readFrom(Bundle bundle) {
        if (bundle == null) return new GDPRSetup();
        String[] names = bundle.getStringArray(ARG_NAMES);
        String[] urls = bundle.getStringArray(ARG_URLS);
        List<GDPRNetwork> networks = new ArrayList<>();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                String url = urls != null && i < urls.length ? urls[i] : null;
                networks.add(new GDPRNetwork(names[i], url));
            }
        }
        GDPRSetup setup = new GDPRSetup(networks.toArray(new GDPRNetwork[0]));
        setup.mPrivacyPolicyUrl = bundle.getString(ARG_POLICY);
        setup.mForceSelection = bundle.getBoolean(ARG_FORCE, false);
        return setup;
    }
}
