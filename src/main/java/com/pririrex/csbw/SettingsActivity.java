/*
 * Settings screen hosting the settings fragment, the banner slot and the flows that grant access
 * to the user data directory. Clearing data starts with requestUsersDirectory: from Android Q the
 * folder picker answers in onActivityResult, and from Marshmallow up to Q the permission dialog
 * answers in onRequestPermissionsResult. Either path ends in the fragment's eraseData once access
 * is granted. The same picker under a separate request code only changes the stored directory, and
 * pro upgrades are forwarded to the fragment.
 */
package com.pririrex.csbw;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.pririrex.csbw.classes.Permissions;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.Versions;
import com.pririrex.csbw.fragments.SettingsFragment;

public class SettingsActivity
	extends CsbwActivity
{
	private static final String CONTENT_FRAGMENT = "contentFragment";
	/**
	 * Request codes shared by both result callbacks; PERMISSIONS_CLEAR_DATA serves the runtime
	 * permission request or the folder picker, depending on the Android version.
	 */
	public static final int PERMISSIONS_CLEAR_DATA = 0;
	public static final int CHANGE_USERS_DATA_DIRECTORY = 1;
	
	private Toolbar mToolbar;
	
	private ViewGroup mAdPlaceholder;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mToolbar = findViewById(R.id.toolbar);
		mAdPlaceholder = findViewById(R.id.adPlaceholder);
		
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		setSupportActionBar(mToolbar);
		
		FragmentManager fragmentManager = getFragmentManager();
		// After recreation the fragment manager restores the fragment itself, so a new one is
		// added only when none carries the tag.
		if (fragmentManager.findFragmentByTag(CONTENT_FRAGMENT) == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, new SettingsFragment(),
				CONTENT_FRAGMENT);
			fragmentTransaction.commitAllowingStateLoss();
		}
		
		// Called after the ad container is found so getAdPlaceholder returns it.
		init();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_settings_activity, menu);
		// The directory option is offered only from Android Q, where the folder picker is used.
		menu.findItem(R.id.action_change_users_data_directory).setVisible(Versions.isQ());
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			
			case R.id.action_change_users_data_directory:
				chooseDirectoryForUserData(CHANGE_USERS_DATA_DIRECTORY);
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PERMISSIONS_CLEAR_DATA
			|| requestCode == CHANGE_USERS_DATA_DIRECTORY) {
			// A cancelled picker or an empty result leaves the stored directory unchanged and
			// shows the permissions toast.
			if (resultCode != Activity.RESULT_OK || data == null) {
				Toast.makeText(this, R.string.needs_save_load_theme_permissions,
					Toast.LENGTH_LONG).show();
				return;
			}
			
			Uri treeUri = data.getData();
			if (treeUri != null) {
				// Only the read and write grant bits the picker returned are kept; persisting them
				// lets access outlive a restart and lets isUsersDataDirectoryAvailable find the
				// grant under the stored URI string.
				int takeFlags = (data.getFlags() &
					(Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
				PrefManager.getInstance().setUsersDataDirectory(treeUri.toString());
				// Changing the directory only stores it, while clearing data goes straight on to
				// erasing.
				if (requestCode == PERMISSIONS_CLEAR_DATA) {
					SettingsFragment settingsFragment = getSettingsFragment();
					if (settingsFragment != null) {
						settingsFragment.eraseData();
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	@Override
	protected ViewGroup getAdPlaceholder()
	{
		return mAdPlaceholder;
	}
	
	
	@Override
	protected void onUpgradedToPro()
	{
		super.onUpgradedToPro();
		
		SettingsFragment settingsFragment = getSettingsFragment();
		if (settingsFragment != null) {
			settingsFragment.onUpgradedToPro();
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		@NonNull String[] permissions,
		@NonNull int[] grantResults)
	{
		if (requestCode == PERMISSIONS_CLEAR_DATA) {
			// A result array of another size, such as the empty one delivered when the request is
			// interrupted, is ignored without a toast.
			if (grantResults.length == Permissions.SAVE_LOAD_PERMISSIONS.length) {
				boolean allowed = true;
				for (int result : grantResults) {
					// One denied permission is enough to refuse erasing.
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
				if (allowed) {
					SettingsFragment settingsFragment = getSettingsFragment();
					if (settingsFragment != null) {
						settingsFragment.eraseData();
					}
				} else {
					Toast.makeText(this, R.string.needs_save_load_theme_permissions,
						Toast.LENGTH_LONG).show();
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	
	public void requestClearingData()
	{
		requestUsersDirectory(PERMISSIONS_CLEAR_DATA);
	}
	
	
	private SettingsFragment getSettingsFragment()
	{
		Fragment fragment = getFragmentManager().findFragmentByTag(CONTENT_FRAGMENT);
		// The cast assumes the tagged fragment is the SettingsFragment added in onCreate; null is
		// returned before it is attached.
		if (fragment != null) return (SettingsFragment) fragment;
		return null;
	}
}
