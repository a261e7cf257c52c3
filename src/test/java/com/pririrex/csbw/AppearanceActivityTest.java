/*
 * Robolectric tests that drive the appearance screen as a user would: each test builds the
 * activity with start(), moves through its pager pages, clicks views, answers dialogs and picker
 * results, then checks what PrefManager stored, which files landed in the temporary folder, the
 * latest toast and the last widget update broadcast. Almost every helper idles the main looper
 * after acting, so work the screen posts has run before the next assertion. pickFolder answers a
 * live folder request, while useFolder sets up the state of a folder that was already chosen
 * before the activity starts. The themes list has a fixed layout: a title at 0, eleven groups of
 * banner plus two themes at 1 to 33, the default title and theme at 34 and 35, the saved-themes
 * title at 36 and saved themes from 37.
 */
package com.pririrex.csbw;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pririrex.csbw.classes.BarType;
import com.pririrex.csbw.classes.BackOutShadIconsBarStyle;
import com.pririrex.csbw.classes.DrawerIcon;
import com.pririrex.csbw.classes.DrawerIconType;
import com.pririrex.csbw.classes.IconType;
import com.pririrex.csbw.classes.Placement;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.SearchType;
import com.pririrex.csbw.classes.Theme;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.fragments.EditSearchFragment;
import com.pririrex.csbw.fragments.EditWidgetFragment;
import com.pririrex.csbw.fragments.SuggestionsFragment;
import com.pririrex.csbw.fragments.ThemesFragment;
import com.pririrex.csbw.providers.SearchBarWidgetProvider;
import com.rarepebble.colorpicker.ColorPickerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppearanceActivityTest
{
	/**
	 * Read and write grants, used both for the persistable permission useFolder takes and in the
	 * picker result pickFolder sends, which also adds the persistable flag.
	 */
	private static final int GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
	/**
	 * Each test gets a fresh root, so folders "a" and "b" and the theme files written in one test
	 * never appear in another.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * Application context used for strings, private files, the content resolver and the recorded
	 * broadcasts.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * Replaced on every start(), so the helpers always act on the most recently built activity.
	 */
	private AppearanceActivity mActivity;

	@Before
	public void setUp()
	{
		// Runs before each test and before any activity is built, so the folder root and the work
		// manager are in place when start() creates the screen.
		TestHost.registerFolderProvider(mFolder.getRoot());
		TestHost.startWorkManager(mApp);
	}

	/**
	 * Without a stored folder the themes page shows the permission message; a cancelled picker
	 * repeats it as a toast and keeps the load button, and a picked folder hides both and fills
	 * the list.
	 */
	@Test
	public void themesListAsksForTheFolderThenShowsPreMadeAndSavedThemesWithPreviews() throws Exception
	{
		writeTheme(folder("a"), "Mine.thm", "Mine");
		start(new Intent());
		TextView error = mActivity.findViewById(R.id.tvError);
		View load = mActivity.findViewById(R.id.btnLoadThemes);
		assertEquals(string(R.string.needs_save_load_theme_permissions), error.getText().toString());
		load.performClick();
		// answerPicker also asserts that the button asked for an open-document-tree pick.
		answerPicker(Activity.RESULT_CANCELED, null);
		assertEquals(string(R.string.needs_save_load_theme_permissions), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, load.getVisibility());

		load.performClick();
		pickFolder("a");
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.GONE, load.getVisibility());
		// Row 2 is the first pre-made theme: row 0 is the title and row 1 the first group's
		// banner.
		View redPack = row(2);
		assertEquals("Red Pack I", text(redPack, R.id.tvThemeTitle));
		for (int id : new int[] {R.id.ivWidget, R.id.ivWidgetIcon, R.id.ivSearchBar, R.id.ivDrawerIcon}) {
			assertNotNull(((ImageView) redPack.findViewById(id)).getDrawable());
		}
		assertEquals("Mine", text(row(37), R.id.tvThemeTitle));
	}

	/**
	 * Applying compares each of the four stored styles with the raw resource as JSON strings, so
	 * any field lost on the way through PrefManager fails the test.
	 */
	@Test
	public void applyingAThemeStoresItsFourStylesRefreshesThePagesAndUpdatesWidgets() throws Exception
	{
		useFolder("a");
		start(new Intent());
		row(2).findViewById(R.id.theme).performClick();
		Dialog confirm = dialog();
		assertEquals(string(R.string.apply_this_theme), message(confirm));
		ok(confirm);
		Theme redPack = rawTheme(R.raw.red_pack1);
		PrefManager prefs = PrefManager.getInstance();
		assertEquals(redPack.widgetStyle.toJSON().toString(), prefs.getWidgetStyle().toJSON().toString());
		assertEquals(redPack.widgetIconStyle.toJSON().toString(), prefs.getWidgetIconStyle().toJSON().toString());
		assertEquals(redPack.searchBarStyle.toJSON().toString(), prefs.getSearchStyle().toJSON().toString());
		assertEquals(redPack.drawerIconStyle.toJSON().toString(), prefs.getDrawerIconStyle().toJSON().toString());
		assertEquals(redPack.widgetStyle.toJSON().toString(), fragment(EditWidgetFragment.class).getSearchBarStyle().toJSON().toString());
		assertEquals(redPack.searchBarStyle.toJSON().toString(), fragment(EditSearchFragment.class).getSearchBarStyle().toJSON().toString());
		// With no widget placed the screen follows up with a dialog suggesting one be added,
		// instead of the toast shown later.
		assertEquals(string(R.string.theme_applied_add_widget), message(dialog()));

		// Row 5 is 2 + 3 * 1, the first theme of the second group, whose style comes from the
		// flight1 resource.
		placeWidget(7);
		row(5).findViewById(R.id.theme).performClick();
		ok(dialog());
		assertEquals(rawTheme(R.raw.flight1).widgetStyle.toJSON().toString(), prefs.getWidgetStyle().toJSON().toString());
		assertEquals(string(R.string.theme_applied), ShadowToast.getTextOfLatestToast());
		assertWidgetsUpdated(7);
	}

	/**
	 * The first save has no stored folder, so the picker comes before the name dialog; the second
	 * save finds the folder stored and goes straight to naming.
	 */
	@Test
	public void savingTheCurrentThemeAsksForTheFolderThenANameAndOverwritesTheSameName() throws Exception
	{
		File folder = folder("a");
		start(new Intent());
		shadowOf(mActivity).clickMenuItem(R.id.action_save);
		pickFolder("a");
		// Advances the looper clock by 200 ms, so tasks posted with a delay up to that have run
		// before dialog() looks for the name dialog.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		name(dialog(), "Mine");
		assertEquals(string(R.string.theme_saved), ShadowToast.getTextOfLatestToast());
		Theme saved = Theme.fromJSON(new JSONObject(read(new File(folder, "Mine.thm"))));
		assertEquals("Mine", saved.title);
		assertEquals(PrefManager.getInstance().getWidgetStyle().toJSON().toString(), saved.widgetStyle.toJSON().toString());
		assertEquals("Mine", text(row(37), R.id.tvThemeTitle));

		row(2).findViewById(R.id.theme).performClick();
		ok(dialog());
		shadowOf(mActivity).clickMenuItem(R.id.action_save);
		name(dialog(), "mine");
		// A single file: a name differing only in case replaces Mine.thm rather than adding a
		// second file, and the title inside becomes the new spelling.
		assertArrayEquals(new String[] {"Mine.thm"}, folder.list());
		saved = Theme.fromJSON(new JSONObject(read(new File(folder, "Mine.thm"))));
		assertEquals("mine", saved.title);
		assertEquals(rawTheme(R.raw.red_pack1).searchBarStyle.toJSON().toString(), saved.searchBarStyle.toJSON().toString());
	}

	/**
	 * A long click on a saved theme asks to delete it; the change-folder menu item then switches
	 * the list to folder b.
	 */
	@Test
	public void deletingASavedThemeAndChangingTheDataFolderFromTheMenu() throws Exception
	{
		File a = folder("a");
		writeTheme(a, "Mine.thm", "Mine");
		writeTheme(folder("b"), "Other.thm", "Other");
		useFolder("a");
		start(new Intent());
		row(37).findViewById(R.id.theme).performLongClick();
		Dialog confirm = dialog();
		assertEquals(string(R.string.delete_this_theme), message(confirm));
		ok(confirm);
		assertEquals(string(R.string.theme_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(a, "Mine.thm").exists());
		// Thirty-eight rows before, 36 after: the saved-themes title at 36 leaves together with
		// its only theme.
		assertEquals(36, themes().getAdapter().getItemCount());

		assertTrue(shadowOf(mActivity).getOptionsMenu().findItem(R.id.action_change_users_data_directory).isVisible());
		shadowOf(mActivity).clickMenuItem(R.id.action_change_users_data_directory);
		pickFolder("b");
		assertEquals(TestHost.tree("b").toString(), PrefManager.getInstance().getUsersDataDirectory());
		assertEquals("Other", text(row(37), R.id.tvThemeTitle));
	}

	/**
	 * The configure intent carries widget id 7, which placeWidget bound first, so the activity can
	 * answer the launcher with that id.
	 */
	@Test
	public void editWidgetPageEditsWithDialogsAndApplyStoresTheStylesAndAnswersTheWidgetConfiguration() throws Exception
	{
		placeWidget(7);
		start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		View page = page(1, EditWidgetFragment.class).getView();
		ImageView preview = page.findViewById(R.id.ivSearchBar);
		Drawable before = preview.getDrawable();
		assertNotNull(before);
		page.findViewById(R.id.swTypeFlat).performClick();
		ShadowLooper.idleMainLooper();
		// The flat switch alone redraws the preview, before anything is applied.
		assertNotEquals(before, preview.getDrawable());

		page.findViewById(R.id.searchBarSettings).findViewById(R.id.ivBackground).performClick();
		Dialog colors = dialog();
		((ColorPickerView) colors.findViewById(R.id.colorPicker)).setColor(0xff112233);
		// With the flat type chosen, this background colour is read back later as
		// backgroundColor2.
		ok(colors);

		page.findViewById(R.id.ivLeftIcon).performClick();
		// Entry 5 of the left icon dialog is the custom picture: it starts a chooser wrapping a
		// GET_CONTENT request for images.
		tapItem(dialog(), 5);
		ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
		Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("image/*", content.getType());
		// An 8 by 8 PNG serves as the returned picture; after apply the stored style points to a
		// private file that decodes to a bitmap.
		File image = mFolder.newFile("picture.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		ShadowLooper.idleMainLooper();

		Spinner searchType = page.findViewById(R.id.spSearchType);
		// The last search type opens an app list; its first entry is this app itself, as the
		// package name asserted after apply shows.
		searchType.setSelection(searchType.getCount() - 1);
		tapItem(dialog(), 0);
		Spinner weather = page.findViewById(R.id.spWeatherMode);
		// The last weather mode opens the city dialog; it is dismissed without a choice.
		weather.setSelection(weather.getCount() - 1);
		Dialog city = dialog();
		assertNotNull(city.findViewById(R.id.rvCities));
		city.dismiss();

		// Apply stores the style, toasts, broadcasts an update for widget 7 and sets RESULT_OK
		// with the widget id in the result intent.
		page.findViewById(R.id.btnApply).performClick();
		ShadowLooper.idleMainLooper();
		BackOutShadIconsBarStyle stored = PrefManager.getInstance().getWidgetStyle();
		assertEquals(BarType.FLAT, stored.barType);
		assertEquals(0xff112233, stored.backgroundColor2);
		assertEquals(IconType.CUSTOM, stored.leftIcon);
		assertNotNull(Utils.getBitmapFromPrivateFile(mApp, stored.leftIconCustomFile));
		assertEquals(SearchType.APP, stored.searchType);
		assertEquals(mApp.getPackageName(), stored.searchApp.id);
		assertEquals(string(R.string.applied), ShadowToast.getTextOfLatestToast());
		assertWidgetsUpdated(7);
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		assertEquals(7, shadowOf(mActivity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/**
	 * On the search page the bar type and show-drawer controls are hidden; the asserts show that
	 * the main background was on before its switch was clicked.
	 */
	@Test
	public void editSearchPageAppliesTheSearchBarAndDrawerIconStyles() throws Exception
	{
		start(new Intent());
		View page = page(2, EditSearchFragment.class).getView();
		assertEquals(View.GONE, page.findViewById(R.id.barStyle).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.swShowDrawer).getVisibility());
		page.findViewById(R.id.swMainBackground).performClick();
		page.findViewById(R.id.ivTextColor).performClick();
		Dialog colors = dialog();
		((ColorPickerView) colors.findViewById(R.id.colorPicker)).setColor(0xff445566);
		ok(colors);
		((Spinner) page.findViewById(R.id.spPlacement)).setSelection(Placement.ABOVE.ordinal());
		ShadowLooper.idleMainLooper();
		page.findViewById(R.id.btnApply).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(PrefManager.getInstance().getSearchStyle().mainBackgroundUse);
		assertEquals(0xff445566, PrefManager.getInstance().getSearchStyle().textColor);
		assertEquals(Placement.ABOVE, PrefManager.getInstance().getDrawerIconStyle().placement);
		assertEquals(string(R.string.applied), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Dragging the history row down by its handle reorders the list and stores each slot at once,
	 * without an apply button.
	 */
	@Test
	public void suggestionsPageOrdersByDragAndStoresSwitchesCountsAndColours() throws Exception
	{
		start(new Intent());
		View page = page(3, SuggestionsFragment.class).getView();
		RecyclerView list = page.findViewById(R.id.rvSuggestionList);
		View history = list.getChildAt(0);
		assertEquals(string(R.string.history), text(history, R.id.tvTitle));
		View handle = history.findViewById(R.id.ivArrange);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y = history.getTop() + history.getHeight() / 2f;
		// The drag goes down in ten steps of a fifth of the row height h, h/5, 2h/5 up to 2h, then
		// is released at 2h below the start.
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 10; step++) {
			touch(list, MotionEvent.ACTION_MOVE, x, y + step * history.getHeight() / 5f);
		}
		touch(list, MotionEvent.ACTION_UP, x, y + 2 * history.getHeight());
		PrefManager prefs = PrefManager.getInstance();
		// Apps ends in slot 0 and history in slot 1; keywords has no stored order to read and
		// takes the remaining slot, adapter position 2.
		assertEquals(0, prefs.getSuggestionsAppsOrder());
		assertEquals(1, prefs.getSuggestionsHistoryOrder());

		View keywords = list.findViewHolderForAdapterPosition(2).itemView;
		assertEquals(string(R.string.keywords), text(keywords, R.id.tvTitle));
		// The use switch and the count spinner store at once; selection 6 stores 7, so the
		// spinner's entries start at 1.
		keywords.findViewById(R.id.swUse).performClick();
		((Spinner) keywords.findViewById(R.id.spCount)).setSelection(6);
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getSuggestionsKeywordsUse());
		assertEquals(7, prefs.getSuggestionsKeywordsCount());

		page.findViewById(R.id.ivDropdownBackground).performClick();
		Dialog colors = dialog();
		((ColorPickerView) colors.findViewById(R.id.colorPicker)).setColor(0xff778899);
		ok(colors);
		assertEquals(0xff778899, prefs.getSuggestionsDropdownBackgroundColor());
		// The dropdown preview takes the picked colour straight away as a ColorDrawable, besides
		// the stored value.
		assertEquals(0xff778899, ((android.graphics.drawable.ColorDrawable) page.findViewById(R.id.dropdown).getBackground()).getColor());
		page.findViewById(R.id.swSeparator).performClick();
		assertFalse(prefs.getSuggestionsSeparatorUse());

		// A reload of the rows binds a recycled row to another one (the Apps row to Keywords):
		// its switch shows the new row's state and stores nothing under the old row's.
		RecyclerView.ViewHolder apps = list.findViewHolderForAdapterPosition(0);
		list.getAdapter().bindViewHolder(apps, 2);
		assertFalse(((android.widget.Switch) apps.itemView.findViewById(R.id.swUse)).isChecked());
		assertTrue(prefs.getSuggestionsAppsUse());
		assertFalse(prefs.getSuggestionsKeywordsUse());
	}

	/**
	 * Drawer icon sets are written to a .dri file in the data folder along with the custom
	 * pictures, so a load can restore a picture whose private file is gone.
	 */
	@Test
	public void drawerIconSetsSaveAndLoadWithTheirOwnPicturesAndAskAFreeUserToUpgrade() throws Exception
	{
		List<DrawerIcon> icons = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// Five custom links, the first with the private picture "picture" as its icon.
			icons.add(new DrawerIcon(DrawerIconType.CUSTOM_LINK, "https://example.com/" + i, "link" + i, "Link " + i, 100, i == 0 ? "picture" : null));
		}
		Utils.saveBitmapToPrivateFile(mApp, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "picture");
		PrefManager.getInstance().setDrawerIcons(icons);
		File folder = folder("a");
		start(new Intent());
		View page = page(1, EditWidgetFragment.class).getView();
		page.findViewById(R.id.btnSaveIcons).performClick();
		pickFolder("a");
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		name(dialog(), "Set");
		assertEquals(string(R.string.drawer_icons_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder, "Set.dri").exists());

		// As on another phone: the original picture file and the icons are gone.
		mApp.deleteFile("picture");
		PrefManager.getInstance().setDrawerIcons(new ArrayList<>());
		page.findViewById(R.id.btnLoadIcons).performClick();
		Dialog sets = dialog();
		assertEquals("Set", text(tapItem(sets, 0), R.id.tvTitle));
		assertEquals(string(R.string.drawer_icons_loaded), ShadowToast.getTextOfLatestToast());
		// Seven is the five links plus the ADD and SETTINGS icons, at most one of each, which
		// getDrawerIcons(true, true) appends when none are stored.
		List<DrawerIcon> loaded = PrefManager.getInstance().getDrawerIcons(true, true);
		assertEquals(7, loaded.size());
		assertEquals("Link 0", loaded.get(0).title);
		assertNotNull(Utils.getBitmapFromPrivateFile(mApp, loaded.get(0).iconPath));
		// A free user who loads more icons than the free slots gets the upgrade dialog afterwards.
		assertEquals(string(R.string.upgrade_to_pro_for_unlock_slots), message(dialog()));
	}

	/**
	 * Only readable .thm files count: the upper-case extension is accepted, while the .txt file,
	 * the unparseable file and the directory named .thm are all left out.
	 */
	@Test
	public void themesListPutsEachBannerBeforeItsPairThenTheDefaultThenEveryReadableThmFile() throws Exception
	{
		File folder = folder("a");
		writeTheme(folder, "Upper.THM", "Upper");
		writeTheme(folder, "notes.txt", "Notes");
		Files.write(new File(folder, "broken.thm").toPath(), "{".getBytes(StandardCharsets.UTF_8));
		new File(folder, "folder.thm").mkdir();
		useFolder("a");
		start(new Intent());
		String[] packages = {"radpackfree", "flightlite", "darkflightfree", "materialfree", "linesfree", "linesdarkfree", "piptec",
			"lightvoidfree", "darkvoidfree", "thegridfree", "murderedoutfree"};
		String[] names = {"Red Pack", "Flight", "Flight Dark", "Material Things", "Lines", "Lines Dark", "Pip-Tec", "Light Void",
			"Dark Void", "The Grid", "Murdered Out"};
		assertEquals(string(R.string.pre_made_themes), text(row(0), R.id.tvTitle));
		for (int group = 0; group < packages.length; group++) {
			// Group g has its banner at 1 + 3g and its themes at 2 + 3g and 3 + 3g; group 10 ends
			// at row 33, so the default title lands at 34.
			View banner = row(1 + 3 * group);
			assertEquals(View.GONE, banner.findViewById(R.id.theme).getVisibility());
			banner.findViewById(R.id.ivBanner).performClick();
			// A banner row hides its theme view, and a click on it opens the store page for that
			// group's package.
			assertEquals("market://details?id=com.example." + packages[group], shadowOf(mActivity).getNextStartedActivity().getDataString());
			assertEquals(names[group] + " I", text(row(2 + 3 * group), R.id.tvThemeTitle));
			assertEquals(names[group] + " II", text(row(3 + 3 * group), R.id.tvThemeTitle));
		}
		assertEquals(string(R.string.default_theme), text(row(34), R.id.tvTitle));
		assertEquals("Default", text(row(35), R.id.tvThemeTitle));
		assertEquals(string(R.string.saved_themes), text(row(36), R.id.tvTitle));
		assertEquals("Upper", text(row(37), R.id.tvThemeTitle));
		// Thirty-eight rows: 1 title, 33 group rows, default title and theme, saved-themes title
		// and Upper.
		assertEquals(38, themes().getAdapter().getItemCount());

		// Titles do nothing; pre-made and default themes can't be deleted.
		row(0).performClick();
		// performLongClick returns false when no listener takes the long click, so neither
		// pre-made nor default themes can start a delete.
		assertFalse(row(2).findViewById(R.id.theme).performLongClick());
		assertFalse(row(35).findViewById(R.id.theme).performLongClick());
		ShadowLooper.idleMainLooper();
		// No dialog at all shows that the title click and both long clicks did nothing.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Locked options are dimmed to half alpha, show their pro label, have their first child
	 * disabled and open the upgrade dialog on a click.
	 */
	@Test
	public void proOptionsAreLockedAndAskAFreeUserToUpgradeButOpenForAProUser() throws Exception
	{
		int[][] options = {{R.id.typePixel, R.id.tvTypePixelPro}, {R.id.typeRounded, R.id.tvTypeRoundedPro}, {R.id.outlineWidth, R.id.tvOutlineWidthPro},
			{R.id.shadow, R.id.tvShadowPro}, {R.id.showDrawer, R.id.tvShowDrawerPro}, {R.id.iconColor, R.id.tvIconColorPro},
			{R.id.iconLabel, R.id.tvIconLabelPro}, {R.id.columns, R.id.tvColumnsPro}, {R.id.gridLines, R.id.tvGridLinesPro},
			{R.id.addIcon, R.id.tvAddIconPro}, {R.id.settingsIcon, R.id.tvSettingsIconPro}};
		start(new Intent());
		View page = page(1, EditWidgetFragment.class).getView();
		for (View[] option : proOptions(page, options)) {
			assertEquals(0.5f, option[0].getAlpha(), 0f);
			assertEquals(View.VISIBLE, option[1].getVisibility());
			assertFalse(((ViewGroup) option[0]).getChildAt(0).isEnabled());
			option[0].performClick();
			Dialog upgrade = dialog();
			assertEquals(string(R.string.upgrade_to_pro_for_unlock_options), message(upgrade));
			upgrade.dismiss();
		}
		page.findViewById(R.id.typePixel).performClick();
		// Confirming the upgrade here ends in the iab_exception toast.
		ok(dialog());
		assertEquals(string(R.string.iab_exception), ShadowToast.getTextOfLatestToast());
		// The search page's show-drawer panel stays at full alpha even for a free user.
		assertEquals(1f, page(2, EditSearchFragment.class).getView().findViewById(R.id.showDrawer).getAlpha(), 0f);

		PrefManager.getInstance().setPro(true);
		// A new activity is built so the pages are created after the pro flag is stored.
		start(new Intent());
		for (View[] option : proOptions(page(1, EditWidgetFragment.class).getView(), options)) {
			assertEquals(1f, option[0].getAlpha(), 0f);
			assertEquals(View.GONE, option[1].getVisibility());
			assertTrue(((ViewGroup) option[0]).getChildAt(0).isEnabled());
			// Unlocked panels have no click listener left, so a tap reaches the control instead of
			// the upgrade dialog.
			assertFalse(option[0].hasOnClickListeners());
		}
	}

	/** Each pro option's panel and label; the drawer settings have an outline width of their own. */
	private static List<View[]> proOptions(View page, int[][] ids)
	{
		List<View[]> options = new ArrayList<>();
		for (int[] option : ids) {
			options.add(new View[] {page.findViewById(option[0]), page.findViewById(option[1])});
		}
		// The drawer settings reuse the outline-width ids, and findViewById returns the first
		// match in the tree, so the drawer's own panel is looked up inside its container.
		View drawer = page.findViewById(R.id.drawerIconSettings);
		options.add(new View[] {drawer.findViewById(R.id.outlineWidth), drawer.findViewById(R.id.tvOutlineWidthPro)});
		return options;
	}

	private void start(Intent intent)
	{
		// setup() takes the activity through create, start and resume and makes it visible; idling
		// lets the pages and lists finish what they posted.
		mActivity = Robolectric.buildActivity(AppearanceActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private String string(int id)
	{
		return mApp.getString(id);
	}

	private File folder(String id)
	{
		File folder = new File(mFolder.getRoot(), id);
		// The mkdir result is ignored, so calling folder twice for the same id returns the same
		// directory.
		folder.mkdir();
		return folder;
	}

	/** The state after the user picked the folder once: its persisted grant and the stored choice. */
	private void useFolder(String id)
	{
		folder(id);
		// Takes the persistable grant that a real pick would have given, then stores the tree URI
		// the activity reads on start.
		mApp.getContentResolver().takePersistableUriPermission(TestHost.tree(id), GRANT);
		PrefManager.getInstance().setUsersDataDirectory(TestHost.tree(id).toString());
	}

	private void answerPicker(int resultCode, Intent data)
	{
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		// Fails unless the last activity started for a result was a folder tree pick.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
		shadowOf(mActivity).receiveResult(request.intent, resultCode, data);
		ShadowLooper.idleMainLooper();
	}

	private void pickFolder(String id)
	{
		answerPicker(Activity.RESULT_OK, new Intent().setData(TestHost.tree(id)).addFlags(GRANT | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
	}

	private void placeWidget(int id)
	{
		// Binding id 7 to the widget provider makes it a placed widget, which the later update
		// broadcast must list.
		shadowOf(AppWidgetManager.getInstance(mApp)).bindAppWidgetId(id, new ComponentName(mApp, SearchBarWidgetProvider.class));
	}

	private void assertWidgetsUpdated(int... ids)
	{
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast is checked, so this must follow the action that sent the update
		// with no other broadcast in between.
		Intent update = broadcasts.get(broadcasts.size() - 1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(ids, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	private Theme rawTheme(int id) throws Exception
	{
		return Theme.fromJSON(new JSONObject(Utils.readRawString(mApp, id)));
	}

	private void writeTheme(File folder, String file, String title) throws Exception
	{
		// Every written theme is the lines1 resource retitled; the file name is chosen apart from
		// the title, so names with other extensions can be tested.
		Theme theme = rawTheme(R.raw.lines1);
		theme.title = title;
		Files.write(new File(folder, file).toPath(), theme.toJSON().toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private <T extends Fragment> T fragment(Class<T> type)
	{
		// Returns the first attached fragment of the type and fails naming the type when none is
		// attached.
		for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) return type.cast(fragment);
		}
		throw new AssertionError(type.getSimpleName());
	}

	private <T extends Fragment> T page(int index, Class<T> type)
	{
		((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(index);
		// Idling after setCurrentItem lets the ViewPager create the page's fragment and view
		// before getView is called.
		ShadowLooper.idleMainLooper();
		return fragment(type);
	}

	private RecyclerView themes()
	{
		return fragment(ThemesFragment.class).getView().findViewById(R.id.rvThemes);
	}

	private View row(int position)
	{
		RecyclerView list = themes();
		// A RecyclerView has view holders only for laid-out rows, so the list is scrolled to the
		// position first, otherwise the lookup returns null.
		list.scrollToPosition(position);
		ShadowLooper.idleMainLooper();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static Dialog dialog()
	{
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is still showing, so a dialog that was already dismissed
		// is never used by mistake.
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String message(Dialog dialog)
	{
		// The message is found under the platform message id in the window's decor view.
		return text(dialog.getWindow().getDecorView(), android.R.id.message);
	}

	private static void ok(Dialog dialog)
	{
		// Confirms with the layout's own OK button, then idles so its action runs.
		dialog.findViewById(R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void name(Dialog dialog, String name)
	{
		((TextView) dialog.findViewById(R.id.etName)).setText(name);
		ok(dialog);
	}

	/** Taps an entry of an icon dialog's list and returns the entry's view. */
	private static View tapItem(Dialog dialog, int position)
	{
		RecyclerView list = dialog.findViewById(R.id.list);
		// Measuring at 800 wide and at most 4000 high and laying the list out by hand gives it
		// bound rows, without which the lookup of the entry returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 800, list.getMeasuredHeight());
		View item = list.findViewHolderForAdapterPosition(position).itemView;
		item.performClick();
		ShadowLooper.idleMainLooper();
		return item;
	}

	private static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now and meta state is 0; idling after each event lets
		// the drag handling run before the next one.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}
}
