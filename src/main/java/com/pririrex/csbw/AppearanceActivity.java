/*
 * Hosts a four-tab appearance editor (themes, widget, search bar, suggestions) and turns menu
 * actions, dialog answers and permission or folder grants into applying, saving, loading and
 * deleting themes and drawer-icon sets. A save or load first checks that a user data location is
 * usable; if not, it asks for one, and the grant comes back through onActivityResult or
 * onRequestPermissionsResult, which resume the same action by showing its dialog. The dialog
 * callbacks then do the file work. On Android Q and later, files live in a document tree whose URI
 * is kept in PrefManager; on older versions they live in a folder under external storage. The
 * pager adapter records each fragment it creates so the activity can reach the tabs by position.
 */
package com.pririrex.csbw;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pririrex.csbw.classes.Defaults;
import com.pririrex.csbw.classes.DrawerIcon;
import com.pririrex.csbw.classes.IconAndTitle;
import com.pririrex.csbw.classes.Permissions;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.Theme;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.Versions;
import com.pririrex.csbw.classes.WeatherMode;
import com.pririrex.csbw.dialogs.IconDialog;
import com.pririrex.csbw.dialogs.NameDialog;
import com.pririrex.csbw.fragments.BaseAppearanceFragment;
import com.pririrex.csbw.fragments.EditSearchFragment;
import com.pririrex.csbw.fragments.EditWidgetFragment;
import com.pririrex.csbw.fragments.SuggestionsFragment;
import com.pririrex.csbw.fragments.ThemesFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppearanceActivity extends CsbwActivity implements NameDialog.NameDialogListener, IconDialog.IconDialogListener {
	private static final String TAG = AppearanceActivity.class.getSimpleName();
	/**
	 * Request codes shared by permission requests, activity results and the confirmation, name and
	 * icon dialogs; the values are all distinct, so one switch per callback can tell them apart.
	 * The PERMISSIONS_ codes can come back through both onActivityResult and
	 * onRequestPermissionsResult, and both handle them.
	 */
	public static final int PERMISSIONS_SAVE_THEME = 0;
	public static final int PERMISSIONS_LOAD_THEMES = 1;
	public static final int PERMISSIONS_SAVE_DRAWER_ICONS = 2;
	public static final int PERMISSIONS_LOAD_DRAWER_ICONS = 3;
	public static final int PERMISSIONS_ENABLE_AUTOMATIC_WEATHER = 4;
	public static final int CHANGE_USERS_DATA_DIRECTORY = 5;
	public static final int APPLY_THEME = 6;
	public static final int DELETE_THEME = 7;
	public static final int SAVE_THEME = 8;
	public static final int SAVE_DRAWER_ICONS = 9;
	public static final int LOAD_DRAWER_ICONS = 10;
	public static final int UPGRADE_TO_PRO = 11;
	/**
	 * Holds AppWidgetManager.INVALID_APPWIDGET_ID (0) unless the activity was launched to
	 * configure a widget; onChangesApplied only sets a result when this is non-zero.
	 */
	private int mConfiguringWidgetId = 0;
	private Toolbar mToolbar;
	private PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private TabLayout mTabs;
	private ViewGroup mAdPlaceholder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appearance);
		
		mToolbar = findViewById(R.id.toolbar);
		mPager = findViewById(R.id.pager);
		mTabs = findViewById(R.id.tabs);
		mAdPlaceholder = findViewById(R.id.adPlaceholder);
		
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			mConfiguringWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}
		
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		setSupportActionBar(mToolbar);
		setTitle("");
		
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// With four pages, a limit of 3 keeps every other page alive from any position, so
		// getFragmentAt can normally find all four tabs; reloadThemes and performSaveCurrentTheme
		// rely on that.
		mPager.setOffscreenPageLimit(3);
		mTabs.setupWithViewPager(mPager);
		mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
		// Tab indexes must follow the order of PagerAdapter.getItem, or icons and content would
		// not match.
		mTabs.getTabAt(0).setIcon(R.drawable.themes);
		mTabs.getTabAt(1).setIcon(R.drawable.edit_widget);
		mTabs.getTabAt(2).setIcon(R.drawable.edit_search);
		mTabs.getTabAt(3).setIcon(R.drawable.edit_suggestions);
		
		init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_appearance_activity, menu);
		// The folder-change item is only shown on Q and later, the only case where a document tree
		// URI is used.
		menu.findItem(R.id.action_change_users_data_directory).setVisible(Versions.isQ());
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_save:
				saveCurrentTheme();
				return true;
			case R.id.action_change_users_data_directory:
				chooseDirectoryForUserData(CHANGE_USERS_DATA_DIRECTORY);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case PERMISSIONS_SAVE_THEME:
			case PERMISSIONS_LOAD_THEMES:
			case PERMISSIONS_SAVE_DRAWER_ICONS:
			case PERMISSIONS_LOAD_DRAWER_ICONS:
			case CHANGE_USERS_DATA_DIRECTORY: {
				// A cancelled picker or a null Intent falls to the toast. On success, the grant is
				// made persistent and the URI is stored as the user data directory, then the
				// action that asked for it is resumed. takePersistableUriPermission only accepts
				// the read and write grant flags, which is why the returned flags are masked
				// first.
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(uri, takeFlags);
						PrefManager.getInstance().setUsersDataDirectory(uri.toString());
						
						reloadThemes();
						
						// PERMISSIONS_LOAD_THEMES and CHANGE_USERS_DATA_DIRECTORY need nothing
						// beyond the theme reload above.
						switch (requestCode) {
							case PERMISSIONS_SAVE_THEME:
								new Handler().postDelayed(this::showSaveCurrentThemeDialog, Defaults.AUTO_SHOW_DELAY);
								break;
							case PERMISSIONS_SAVE_DRAWER_ICONS:
								new Handler().postDelayed(this::showSaveCurrentDrawerIconsDialog, Defaults.AUTO_SHOW_DELAY);
								break;
							case PERMISSIONS_LOAD_DRAWER_ICONS:
								new Handler().postDelayed(this::showLoadDrawerIconsDialog, Defaults.AUTO_SHOW_DELAY);
								break;
						}
					}
				} else {
					Toast.makeText(this, R.string.needs_save_load_theme_permissions, Toast.LENGTH_LONG).show();
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_SAVE_THEME:
			case PERMISSIONS_LOAD_THEMES:
			case PERMISSIONS_SAVE_DRAWER_ICONS:
			case PERMISSIONS_LOAD_DRAWER_ICONS: {
				boolean result = false;
				// Counts as granted only if every expected result is present and each one is
				// PERMISSION_GRANTED. An empty array, as from a cancelled request, counts as
				// denied.
				if (grantResults.length == Permissions.SAVE_LOAD_PERMISSIONS.length) {
					result = true;
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							result = false;
							break;
						}
					}
				}
				if (result) {
					reloadThemes();
					switch (requestCode) {
						case PERMISSIONS_SAVE_THEME:
							new Handler().postDelayed(this::showSaveCurrentThemeDialog, Defaults.AUTO_SHOW_DELAY);
							break;
						case PERMISSIONS_SAVE_DRAWER_ICONS:
							new Handler().postDelayed(this::showSaveCurrentDrawerIconsDialog, Defaults.AUTO_SHOW_DELAY);
							break;
						case PERMISSIONS_LOAD_DRAWER_ICONS:
							new Handler().postDelayed(this::showLoadDrawerIconsDialog, Defaults.AUTO_SHOW_DELAY);
							break;
					}
				} else {
					Toast.makeText(this, R.string.needs_save_load_theme_permissions, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case PERMISSIONS_ENABLE_AUTOMATIC_WEATHER: {
				boolean result = false;
				if (grantResults.length == Permissions.AUTOMATIC_WEATHER_PERMISSIONS.length) {
					result = true;
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							result = false;
							break;
						}
					}
				}
				if (result) {
					Utils.startWeatherUpdate(this);
				} else {
					// On denial, weather mode is set to OFF so the widget is not left in automatic
					// mode without location access.
					PrefManager.getInstance().setWidgetWeatherMode(WeatherMode.OFF);
					Toast.makeText(this, R.string.needs_location_permissions, Toast.LENGTH_LONG).show();
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}
	
	@Override
	public void onConfirmationDialogOk(final int requestCode, final Object extra) {
		switch (requestCode) {
			case APPLY_THEME: {
				// Applying copies the theme's four styles into preferences, then refreshes each
				// tab that is currently instantiated. A tab with no fragment yields null, which
				// fails the instanceof test and is skipped.
				Theme theme = (Theme) extra;
				PrefManager.getInstance().setWidgetStyle(theme.widgetStyle);
				PrefManager.getInstance().setWidgetIconStyle(theme.widgetIconStyle);
				PrefManager.getInstance().setSearchStyle(theme.searchBarStyle);
				PrefManager.getInstance().setDrawerIconStyle(theme.drawerIconStyle);
				for (int i = 0; mPagerAdapter.getCount() > i; i++) {
					Fragment fragment = mPagerAdapter.getFragmentAt(i);
					if (fragment instanceof BaseAppearanceFragment) {
						((BaseAppearanceFragment) fragment).refresh();
					}
				}
				// When updateAllWidgets returns false, the user is told to add a widget instead of
				// getting the plain confirmation.
				if (!Utils.updateAllWidgets(this)) {
					showMessageDialog(getString(R.string.theme_applied_add_widget));
				} else {
					Toast.makeText(this, R.string.theme_applied, Toast.LENGTH_LONG).show();
				}
				onChangesApplied();
				break;
			}
			case DELETE_THEME: {
				boolean result = false;
				Theme theme = (Theme) extra;
				// theme.id holds a document URI on Q and later and a file path before that. On
				// older versions, a file that is already gone counts as deleted.
				if (Versions.isQ()) {
					try {
						result = DocumentsContract.deleteDocument(getContentResolver(), Uri.parse(theme.id));
					} catch (IOException e) {
						Log.e(TAG, "Can't delete theme.", e);
					}
				} else {
					File file = new File(theme.id);
					if (!file.exists()) {
						result = true;
					} else {
						result = file.delete();
					}
				}
				if (result) {
					reloadThemes();
				}
				Toast.makeText(this, getString(result ? R.string.theme_deleted : R.string.couldnt_delete_theme), Toast.LENGTH_LONG).show();
				break;
			}
			case UPGRADE_TO_PRO: {
				upgradeToPro();
				break;
			}
			default: {
				super.onConfirmationDialogOk(requestCode, extra);
				break;
			}
		}
	}
	
	@Override
	public void onNameDialogOk(final int requestCode, final String name) {
		switch (requestCode) {
			case SAVE_THEME: {
				performSaveCurrentTheme(name);
				break;
			}
			case SAVE_DRAWER_ICONS: {
				performSaveCurrentDrawerIcons(name);
				break;
			}
		}
	}
	
	@Override
	public void onIconDialogOk(final int requestCode, final IconAndTitle selectedIcon) {
		switch (requestCode) {
			case LOAD_DRAWER_ICONS: {
				// selectedIcon.id is the URI or path that showLoadDrawerIconsDialog stored for the
				// chosen .dri entry.
				performLoadDrawerIcons(selectedIcon.id);
				break;
			}
		}
	}
	
	@Override
	public void onUpgradedToPro() {
		super.onUpgradedToPro();
		// Passes the upgrade on to each instantiated tab, skipping positions that have no
		// fragment.
		for (int i = 0; mPagerAdapter.getCount() > i; i++) {
			Fragment fragment = mPagerAdapter.getFragmentAt(i);
			if (fragment instanceof BaseAppearanceFragment) {
				((BaseAppearanceFragment) fragment).onUpgradedToPro();
			}
		}
	}
	
	/**
	 * The save and load entry points show their dialog at once when the data location is usable;
	 * otherwise they ask for it with a matching code, and the result callbacks reopen the dialog
	 * afterwards.
	 */
	public void saveCurrentDrawerIcons() {
		if (isUsersDataDirectoryAvailable()) {
			showSaveCurrentDrawerIconsDialog();
		} else {
			requestUsersDirectory(PERMISSIONS_SAVE_DRAWER_ICONS);
		}
	}
	
	public void loadCurrentDrawerIcons() {
		if (isUsersDataDirectoryAvailable()) {
			showLoadDrawerIconsDialog();
		} else {
			requestUsersDirectory(PERMISSIONS_LOAD_DRAWER_ICONS);
		}
	}
	
	public void requestLoadingThemes() {
		// Always asks for the location, with no availability check; after a grant, only the theme
		// list is reloaded.
		requestUsersDirectory(PERMISSIONS_LOAD_THEMES);
	}
	
	private void saveCurrentTheme() {
		if (isUsersDataDirectoryAvailable()) {
			showSaveCurrentThemeDialog();
		} else {
			requestUsersDirectory(PERMISSIONS_SAVE_THEME);
		}
	}
	
	@Override
	protected ViewGroup getAdPlaceholder() {
		return mAdPlaceholder;
	}
	
	/**
	 * Builds a Theme from the widget tab (position 1) and the search tab (position 2). Any
	 * exception, such as a failed cast or a tab that is not instantiated, is caught and reported
	 * as a failed save. For example, the name "Dark" is written as "Dark.thm" in the tree on Q, or
	 * as "<csbw_folder>/Dark.thm" under the external storage root on older versions.
	 */
	private void performSaveCurrentTheme(final String filename) {
		boolean result = false;
		try {
			EditWidgetFragment editWidgetFragment = (EditWidgetFragment) mPagerAdapter.getFragmentAt(1);
			EditSearchFragment editSearchFragment = (EditSearchFragment) mPagerAdapter.getFragmentAt(2);
			Theme theme = new Theme(filename, editWidgetFragment.getSearchBarStyle(), editWidgetFragment.getDrawerIconStyle(), editSearchFragment.getSearchBarStyle(), editSearchFragment.getDrawerIconStyle());
			JSONObject json = theme.toJSON();
			if (Versions.isQ()) {
				DocumentFile folder = DocumentFile.fromTreeUri(this, Uri.parse(PrefManager.getInstance().getUsersDataDirectory()));
				if (folder != null) {
					String filenameResult = String.format("%s.thm", filename);
					DocumentFile file = null;
					// The name is matched without regard to case, so "dark.thm" already in the
					// folder is overwritten instead of a second document being created.
					for (DocumentFile df : folder.listFiles()) {
						if (filenameResult.equalsIgnoreCase(df.getName())) {
							file = df;
							break;
						}
					}
					if (file == null) {
						file = folder.createFile("*/*", filenameResult);
					}
					if (file != null) {
						result = Utils.writeToFile(this, file, json.toString());
					}
				}
			} else {
				String filenameResult = String.format("%s/%s.thm", getString(R.string.csbw_folder), filename);
				File file = new File(String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), filenameResult));
				File folder = file.getParentFile();
				// Writing is only tried when the parent folder exists or can be created; otherwise
				// result stays false.
				if (folder.exists() || folder.mkdirs()) {
					result = Utils.writeToFile(file, json.toString());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't save current theme.", e);
		}
		if (result) {
			reloadThemes();
		}
		Toast.makeText(this, getString(result ? R.string.theme_saved : R.string.couldnt_save_current_theme), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only JSONException is caught here, unlike the theme save. filenameResult, which includes the
	 * app folder, is only used on the pre-Q path.
	 */
	private void performSaveCurrentDrawerIcons(final String filename) {
		String filenameResult = String.format("%s/%s.dri", getString(R.string.csbw_folder), filename);
		boolean result = false;
		try {
			List<DrawerIcon> drawerIcons = PrefManager.getInstance().getDrawerIcons(true, true);
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for (DrawerIcon drawerIcon : drawerIcons) {
				// Icons with a private image path get their bitmap loaded, so toJSON can embed it
				// and the .dri file stands alone.
				if (!TextUtils.isEmpty(drawerIcon.iconPath)) {
					drawerIcon.icon = Utils.getBitmapFromPrivateFile(this, drawerIcon.iconPath);
				}
				array.put(drawerIcon.toJSON());
			}
			json.put("icons", array);
			if (Versions.isQ()) {
				DocumentFile folder = DocumentFile.fromTreeUri(this, Uri.parse(PrefManager.getInstance().getUsersDataDirectory()));
				if (folder != null) {
					// The tree folder is already the users data directory, so only the file name is used here
					String documentName = String.format("%s.dri", filename);
					DocumentFile file = null;
					for (DocumentFile df : folder.listFiles()) {
						if (documentName.equalsIgnoreCase(df.getName())) {
							file = df;
							break;
						}
					}
					if (file == null) {
						file = folder.createFile("*/*", documentName);
					}
					if (file != null) {
						result = Utils.writeToFile(this, file, json.toString());
					}
				}
			} else {
				File file = new File(String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), filenameResult));
				File folder = file.getParentFile();
				if (folder.exists() || folder.mkdirs()) {
					result = Utils.writeToFile(file, json.toString());
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Can't save current drawer icons.", e);
		}
		Toast.makeText(this, getString(result ? R.string.drawer_icons_saved : R.string.couldnt_save_drawer_icons), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * filePath is read as a single-document URI on Q and later and as a plain file path otherwise.
	 * A missing document, an unreadable file or malformed JSON leaves result false and shows the
	 * failure toast.
	 */
	private void performLoadDrawerIcons(final String filePath) {
		boolean result = false;
		try {
			JSONObject json;
			if (Versions.isQ()) {
				DocumentFile file = DocumentFile.fromSingleUri(this, Uri.parse(filePath));
				if (file != null) {
					json = new JSONObject(Utils.readFromFile(this, file));
				} else {
					throw new FileNotFoundException();
				}
			} else {
				File file = new File(filePath);
				json = new JSONObject(Utils.readFromFile(file));
			}
			List<DrawerIcon> drawerIcons = new ArrayList<>();
			JSONArray array = json.getJSONArray("icons");
			for (int i = 0; array.length() > i; i++) {
				DrawerIcon drawerIcon = DrawerIcon.fromJSON(array.getJSONObject(i));
				if (drawerIcon.icon != null) {
					// Each embedded image is written to a private file named from the icon id, for
					// example id 5 gives "icon_5.png", and the icon points at it before the list is
					// stored.
					String privatePath = String.format("icon_%s.png", drawerIcon.id);
					Utils.saveBitmapToPrivateFile(this, drawerIcon.icon, privatePath);
					drawerIcon.iconPath = privatePath;
				}
				drawerIcons.add(drawerIcon);
			}
			// The whole imported list is stored and the widgets are redrawn before the free-tier
			// check. Going over the limit only offers the upgrade and still counts as a successful
			// load.
			PrefManager.getInstance().setDrawerIcons(drawerIcons);
			Utils.updateAllWidgets(this);
			// For example, if there are more icons than Defaults.MAX_DRAWER_ICONS_FREE and the
			// user is not pro, the upgrade dialog is shown; its OK comes back as UPGRADE_TO_PRO in
			// onConfirmationDialogOk.
			if (!PrefManager.getInstance().isPro() && drawerIcons.size() > Defaults.MAX_DRAWER_ICONS_FREE) {
				showConfirmationDialog(UPGRADE_TO_PRO, getString(R.string.upgrade_to_pro_for_unlock_slots), getString(R.string.upgrade));
			}
			result = true;
		} catch (JSONException | IOException e) {
			Log.e(TAG, "Can't load drawer icons.", e);
		}
		Toast.makeText(this, getString(result ? R.string.drawer_icons_loaded : R.string.couldnt_load_drawer_icons), Toast.LENGTH_LONG).show();
	}
	
	public void applyTheme(final Theme theme) {
		// The theme travels as the dialog's extra and comes back to onConfirmationDialogOk as
		// APPLY_THEME.
		showConfirmationDialog(APPLY_THEME, getString(R.string.apply_this_theme), getString(R.string.apply), theme);
	}
	
	public void deleteTheme(final Theme theme) {
		showConfirmationDialog(DELETE_THEME, getString(R.string.delete_this_theme), getString(R.string.delete), theme);
	}
	
	public void onChangesApplied() {
		// When configuring a widget, RESULT_OK with the widget id is set, so the host keeps the
		// widget when the activity finishes.
		if (mConfiguringWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			Intent result = new Intent();
			result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mConfiguringWidgetId);
			setResult(Activity.RESULT_OK, result);
		}
		// On Marshmallow and later, automatic weather without location permission asks for it
		// first; the answer arrives as PERMISSIONS_ENABLE_AUTOMATIC_WEATHER and either starts
		// updates or turns the mode off. Otherwise the updater is started or stopped to match
		// current settings.
		if (Versions.isMarshmallow() && PrefManager.getInstance().getWidgetWeatherMode() == WeatherMode.AUTOMATIC && !Permissions.canAutomaticWeather(this)) {
			requestPermissions(Permissions.AUTOMATIC_WEATHER_PERMISSIONS, PERMISSIONS_ENABLE_AUTOMATIC_WEATHER);
		} else {
			if (Utils.shouldStartWeatherUpdater(this)) {
				Utils.startWeatherUpdate(this);
			} else {
				Utils.stopWeatherUpdate(this);
			}
		}
	}
	
	/**
	 * Requires the themes tab at position 0 to be instantiated, since getFragmentAt returns null
	 * for a page it has not recorded.
	 */
	private void reloadThemes() {
		ThemesFragment themesFragment = (ThemesFragment) mPagerAdapter.getFragmentAt(0);
		themesFragment.refresh();
	}
	
	/**
	 * The request code goes into the arguments, and the dialog returns it through onNameDialogOk
	 * so the right save is carried out.
	 */
	public void showNameDialog(final int requestCode, final String title) {
		NameDialog dialog = new NameDialog();
		Bundle args = new Bundle();
		args.putInt(NameDialog.REQUEST_CODE, requestCode);
		args.putString(NameDialog.TITLE, title);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), null);
	}
	
	public void showIconDialog(final int requestCode, final String title, final ArrayList<IconAndTitle> icons) {
		IconDialog dialog = new IconDialog();
		Bundle args = new Bundle();
		args.putInt(IconDialog.REQUEST_CODE, requestCode);
		args.putString(IconDialog.TITLE, title);
		args.putSerializable(IconDialog.ICONS, icons);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), null);
	}
	
	private void showSaveCurrentDrawerIconsDialog() {
		showNameDialog(SAVE_DRAWER_ICONS, getString(R.string.save_current_drawer_icons));
	}
	
	/**
	 * Lists every .dri file in the user data location as a choice that shares one default bitmap.
	 * The title is the name without its last extension, so "Home.dri" shows as "Home". The
	 * extension check ignores case, so "HOME.DRI" is listed too.
	 */
	private void showLoadDrawerIconsDialog() {
		Bitmap iconDefault = BitmapFactory.decodeResource(getResources(), R.drawable.ic_package_up);
		ArrayList<IconAndTitle> icons = new ArrayList<>();
		if (Versions.isQ()) {
			DocumentFile folder = DocumentFile.fromTreeUri(this, Uri.parse(PrefManager.getInstance().getUsersDataDirectory()));
			if (folder != null) {
				for (DocumentFile file : folder.listFiles()) {
					if (file.isFile() && file.getName() != null && file.getName().toLowerCase().endsWith(".dri")) {
						String title = file.getName();
						int separator = title.lastIndexOf(".");
						if (separator >= 0) {
							title = title.substring(0, separator);
						}
						icons.add(new IconAndTitle(file.getUri().toString(), iconDefault, title));
					}
				}
			}
		} else {
			String folderPath = getString(R.string.csbw_folder);
			File folder = new File(String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), folderPath));
			File[] files = folder.listFiles();
			// listFiles returns null when the folder is missing or unreadable; then the dialog
			// opens with an empty list.
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && file.getName().toLowerCase().endsWith(".dri")) {
						String title = file.getName();
						int separator = title.lastIndexOf(".");
						if (separator >= 0) {
							title = title.substring(0, separator);
						}
						icons.add(new IconAndTitle(file.getPath(), iconDefault, title));
					}
				}
			}
		}
		showIconDialog(LOAD_DRAWER_ICONS, getString(R.string.choose_drawer_icons), icons);
	}
	
	private void showSaveCurrentThemeDialog() {
		showNameDialog(SAVE_THEME, getString(R.string.save_current_theme));
	}
	
	/**
	 * Pager adapter that also keeps a position-to-fragment map of the fragments that currently
	 * exist, which the activity reads through getFragmentAt.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {
		private SparseArray<Fragment> mFragments;
		
		PagerAdapter(final FragmentManager fm) {
			// With this behavior, only the selected page's fragment reaches RESUMED; the offscreen
			// pages stay STARTED.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			mFragments = new SparseArray<>();
		}
		
		@NonNull
		@Override
		public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
			// Records the fragment here instead of in getItem, because the superclass may return a
			// fragment restored from saved state without calling getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			mFragments.put(position, fragment);
			return fragment;
		}
		
		@Override
		public Fragment getItem(final int position) {
			Fragment result = null;
			switch (position) {
				case 0: {
					result = ThemesFragment.newInstance();
					break;
				}
				case 1: {
					result = EditWidgetFragment.newInstance();
					break;
				}
				case 2: {
					result = EditSearchFragment.newInstance();
					break;
				}
				case 3: {
					result = SuggestionsFragment.newInstance();
					break;
				}
				default: {
					// Positions outside 0 to 3 cannot occur while getCount returns 4, so any other
					// value throws.
					throw new IllegalStateException();
				}
			}
			return result;
		}
		
		@Override
		public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
			super.destroyItem(container, position, object);
			// Dropping the entry makes getFragmentAt return null for a page whose fragment has
			// been destroyed.
			mFragments.remove(position);
		}
		
		@Override
		public int getCount() {
			// Must match the cases in getItem and getPageTitle and the four tab icons set in
			// onCreate.
			return 4;
		}
		
		@Override
		public CharSequence getPageTitle(final int position) {
			switch (position) {
				case 0: {
					return getResources().getString(R.string.themes);
				}
				case 1: {
					return getResources().getString(R.string.edit_widget);
				}
				case 2: {
					return getResources().getString(R.string.edit_search);
				}
				case 3: {
					return getResources().getString(R.string.suggestions);
				}
				default: {
					throw new IllegalStateException();
				}
			}
		}
		
		/**
		 * Returns null for any position not currently instantiated; callers either check with
		 * instanceof or expect the page to exist.
		 */
		private Fragment getFragmentAt(final int position) {
			return mFragments.get(position);
		}
	}
}
