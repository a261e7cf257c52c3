/*
 * Preference screen built from R.xml.preferences. onCreateView finds preferences by key, shows the
 * app version, sets the upgrade entry's title and enabled state from the pro flag, drops the
 * consent entry for pro users or users outside the EEA, and attaches click handlers that either
 * act here or forward to the host, which must be a SettingsActivity for those casts.
 * onUpgradedToPro and eraseData are public and update the entries after upgrading or erasing;
 * eraseData also runs directly from the clear data handler.
 */
package com.pririrex.csbw.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.pririrex.csbw.CsbwActivity;
import com.pririrex.csbw.R;
import com.pririrex.csbw.SettingsActivity;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.Versions;

import java.io.File;

public class SettingsFragment extends PreferenceFragment {
    private Preference mClearCache;
    private Preference mClearData;
    private Preference mUpgradeToPro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be added here, before onCreateView looks them up with
        // findPreference.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

        // Captured as final for the language listener, which recreates the host activity.
        final Activity parentActivity = getActivity();

        mClearCache = findPreference("clear_cache");
        mClearData = findPreference("clear_data");
        Preference ver = findPreference("version");
        Preference support = findPreference("support");
        Preference language = findPreference("language");
        mUpgradeToPro = findPreference("upgrade_to_pro");
        Preference changeConsent = findPreference("change_consent");
		PreferenceGroup about = (PreferenceGroup)findPreference("about");

        try {
			// Reads the versionName of this app's own package; on NameNotFoundException the
			// summary is left as it was.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String versionName = pInfo.versionName;
            ver.setSummary(versionName);
        } catch (PackageManager.NameNotFoundException e) {}

        if (!PrefManager.getInstance().isPro()) {
            mUpgradeToPro.setTitle(R.string.upgrade_to_pro);
            mUpgradeToPro.setEnabled(true);
        } else {
            mUpgradeToPro.setTitle(R.string.upgraded_to_pro);
            mUpgradeToPro.setEnabled(false);
		}
		
        // The consent entry stays only for non-pro users under the EEA; e.g. pro true removes it
        // whatever the region.
        if (PrefManager.getInstance().isPro() || !PrefManager.getInstance().getUnderEEA()) {
			about.removePreference(changeConsent);
        }

        mClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
				// Refreshes all widgets through Utils.updateAllWidgets, then disables the entry
				// for the rest of this screen.
				Utils.updateAllWidgets(getActivity());
				mClearCache.setEnabled(false);
                
				return true;
            }
        });

		mClearData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Erases at once when the host reports the data directory available; otherwise
				// hands off to SettingsActivity.requestClearingData.
				if (((CsbwActivity)getActivity()).isUsersDataDirectoryAvailable())
					eraseData();
				else
					((SettingsActivity)getActivity()).requestClearingData();
				
				return true;
			}
		});

        support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");

				// setData after setType clears the type, so the intent is matched by the support
				// address from R.string.support_email alone.
				intent.setData(Uri.parse(getString(R.string.support_email)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
					// No app can handle the intent, so the user gets a toast instead of a crash.
					Toast.makeText(getActivity(), R.string.no_email_clients, Toast.LENGTH_SHORT).show();
                }

				return true;
            }
        });

		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true stores the new value; recreating the activity reloads its
				// resources.
				parentActivity.recreate();
				return true;
			}
		});

        mUpgradeToPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity)getActivity()).upgradeToPro();

				return true;
			}
		});

        changeConsent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity)getActivity()).showGDPRrequest();

				return true;
			}
		});

		return v;
    }

    public void onUpgradedToPro() {
        // Mirrors the pro branch of onCreateView, so the entry cannot be tapped again.
        mUpgradeToPro.setTitle(R.string.upgraded_to_pro);
        mUpgradeToPro.setEnabled(false);
    }

	public void eraseData() {
		// On Q and later the data directory is a stored tree Uri opened through DocumentFile; a
		// null result skips the erase.
		if (Versions.isQ()) {
			String usersDataDirectory = PrefManager.getInstance().getUsersDataDirectory();

			DocumentFile usersData = DocumentFile.fromTreeUri(mUpgradeToPro.getContext(), Uri.parse(usersDataDirectory));
			if (usersData != null) {
				Utils.eraseDir(usersData);
			}
		} else {
			// Earlier versions erase the folder named by R.string.csbw_folder under the external
			// storage root, e.g. the root path, a slash and that folder name.
			String dirName = getString(R.string.csbw_folder);
			File directory = new File(String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), dirName));

			Utils.eraseDir(directory);
		}

		// The saved search count is reset to zero whichever branch ran, and the entry is then
		// disabled.
		PrefManager.getInstance().setSavedSearchesCount(0);

        mClearData.setEnabled(false);
	}
}
