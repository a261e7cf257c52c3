/*
 * Each test sets widget, drawer-icon or search styles through PrefManager, places widgets with
 * placeWidget and then inspects the RemoteViews held by Robolectric's AppWidgetManager shadow. The
 * checks cover the layout chosen, view visibility, bitmap sizes and pixels, and the intents that
 * clicks and taps start. A changed style reaches a placed widget only after update or
 * Utils.updateAllWidgets, and the main looper must be idled before the new views are read. The
 * helpers render and tap both lay the widget out at its minimum width and three times its minimum
 * height, so renders and taps see the same layout.
 */
package com.pririrex.csbw.providers;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.AppearanceActivity;
import com.pririrex.csbw.R;
import com.pririrex.csbw.SearchActivity;
import com.pririrex.csbw.TestHost;
import com.pririrex.csbw.classes.BackOutDrawerIcon;
import com.pririrex.csbw.classes.BackOutShadIconsBarStyle;
import com.pririrex.csbw.classes.BarSide;
import com.pririrex.csbw.classes.BarType;
import com.pririrex.csbw.classes.DrawerIcon;
import com.pririrex.csbw.classes.DrawerIconType;
import com.pririrex.csbw.classes.Placement;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.SearchType;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.dialogs.ConfirmationDialog;
import com.pririrex.csbw.fragments.EditWidgetFragment;
import com.pririrex.csbw.fragments.ThemesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget as a launcher runs it: widgets of both providers are bound with the
 * provider info their manifest entries name, the providers get the system's broadcasts, and the
 * RemoteViews they push are applied to real views whose bitmaps and clicks are read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
	/**
	 * Widget ids handed out by placeWidget; JUnit creates a new instance for each test, so each
	 * test numbers its widgets from 1.
	 */
	private int nextWidgetId = 1;

	@Test
	public void placedWidgetsOfBothProvidersAreDrawnForEachBarType() throws Exception
	{
		int widget = placeWidget(SearchBarWidgetProvider.class);
		int widget4x1 = placeWidget(SearchBarWidgetProvider_4x1.class);
		// initialLayout is what a host shows before the provider's first update. In it tvPreparing
		// is visible, while the provider's own views hide it.
		View initial = new RemoteViews(context.getPackageName(), manager.getAppWidgetInfo(widget).initialLayout)
			.apply(context, new FrameLayout(context));
		assertEquals(View.VISIBLE, initial.findViewById(R.id.tvPreparing).getVisibility());
		for (int id : new int[] {widget, widget4x1}) {
			assertEquals(View.GONE, view(id).findViewById(R.id.tvPreparing).getVisibility());
			// With no size options sent, the bar bitmap is drawn at the provider info's minWidth.
			assertEquals(manager.getAppWidgetInfo(id).minWidth, bitmap(id, R.id.ivSearchBar).getWidth());
		}
		// Holds one render per bar type, so each new type is compared with every earlier one and
		// two types that draw alike fail.
		List<Bitmap> pictures = new ArrayList<>();
		pictures.add(render(widget));
		// The first render uses whatever bar type the default style holds, so that type must also
		// differ from the three set here.
		for (BarType type : new BarType[] {BarType.NEXUS, BarType.FLAT, BarType.ROUNDED}) {
			BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
			style.barType = type;
			PrefManager.getInstance().setWidgetStyle(style);
			// The call must return true; the broadcasts it sends are handled only once the looper
			// is idled on the next line.
			assertTrue(Utils.updateAllWidgets(context));
			ShadowLooper.idleMainLooper();
			for (int id : new int[] {widget, widget4x1}) {
				// Of the three types, only NEXUS has its own layout; FLAT and ROUNDED share one.
				int layout = type == BarType.NEXUS ? R.layout.widget_pixel_search_bar : R.layout.widget_flat_or_rounded_search_bar;
				assertEquals(layout, shadowOf(manager).getViewFor(id).getSourceLayoutResId());
				assertEquals(View.GONE, view(id).findViewById(R.id.tvPreparing).getVisibility());
			}
			Bitmap picture = render(widget);
			for (Bitmap other : pictures) {
				// sameAs compares size, config and every pixel, so any visible difference is
				// enough to pass.
				assertFalse(type + " is drawn like an earlier type", picture.sameAs(other));
			}
			pictures.add(picture);
		}
	}

	@Test
	public void nexusBarShowsThePillOnItsSideAndTheDateOnTheOther() throws Exception
	{
		BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
		style.barType = BarType.NEXUS;
		// The style is saved before placeWidget so that the widget's first update already draws a
		// NEXUS bar.
		PrefManager.getInstance().setWidgetStyle(style);
		int widget = placeWidget(SearchBarWidgetProvider.class);
		Bitmap pill = bitmap(widget, R.id.ivLeft);
		Bitmap date = bitmap(widget, R.id.ivRight);
		// Before barSide changes, ivLeft holds the narrower pill and ivRight the date, which must
		// have opaque pixels, meaning something was drawn.
		assertTrue(pill.getWidth() < date.getWidth());
		assertTrue(opaquePixels(date) > 0);

		// The same style object is edited and saved again. The bitmaps read earlier are kept so
		// their widths can be compared after the sides swap.
		style.barSide = BarSide.RIGHT;
		PrefManager.getInstance().setWidgetStyle(style);
		update(widget);
		assertEquals(pill.getWidth(), bitmap(widget, R.id.ivRight).getWidth());
		assertEquals(date.getWidth(), bitmap(widget, R.id.ivLeft).getWidth());

		// With the date off, the date side is hidden and the pill stays on the right.
		style.dateUse = false;
		PrefManager.getInstance().setWidgetStyle(style);
		update(widget);
		assertEquals(View.GONE, view(widget).findViewById(R.id.ivLeft).getVisibility());
		assertEquals(View.VISIBLE, view(widget).findViewById(R.id.ivRight).getVisibility());
	}

	@Test
	public void resizeRedrawsThatWidgetAtItsNewWidth() throws Exception
	{
		int widget = placeWidget(SearchBarWidgetProvider.class);
		int other = placeWidget(SearchBarWidgetProvider.class);
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 60);
		manager.updateAppWidgetOptions(widget, options);
		// The broadcast is addressed to that widget's provider with only its id, as the system
		// does on a resize, so only that widget should be redrawn.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
			.setComponent(manager.getAppWidgetInfo(widget).provider)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
		ShadowLooper.idleMainLooper();
		// The bar is drawn at OPTION_APPWIDGET_MIN_WIDTH (320), not at the maximum of 400.
		assertEquals(320, bitmap(widget, R.id.ivSearchBar).getWidth());
		// The second widget got no options broadcast and keeps the width it was first drawn at.
		assertEquals(180, bitmap(other, R.id.ivSearchBar).getWidth());
	}

	@Test
	public void clicksOpenTheSearchScreenInTheirModesAndItActsOnEach() throws Exception
	{
		// One link plus the two icons the drawer adds (see the drawer grid test) gives three
		// cells, all in row 0 of the 5-column grid.
		DrawerIcon link = new DrawerIcon(DrawerIconType.CUSTOM_LINK, "https://example.org/news", "News");
		PrefManager.getInstance().setDrawerIcons(new ArrayList<>(Arrays.asList(link)));
		showDrawer(Placement.BELOW, 5, false);
		int widget = placeWidget(SearchBarWidgetProvider_4x1.class);

		Intent bar = click(view(widget).findViewById(R.id.ivSearchBar));
		Intent mic = click(view(widget).findViewById(R.id.ivRight));
		Intent icon0 = click(cell(widget, R.id.belowDrawerBarGrid, 5, 0));
		Intent icon2 = click(cell(widget, R.id.belowDrawerBarGrid, 5, 2));
		for (Intent intent : new Intent[] {bar, mic, icon0, icon2}) {
			assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		}
		// Each click carries a START_MODE. Drawer cells also carry ICON_INDEX, which equals the
		// cell's number.
		assertEquals("DEFAULT", bar.getStringExtra(SearchActivity.START_MODE));
		assertEquals("VOICE_SEARCH", mic.getStringExtra(SearchActivity.START_MODE));
		assertEquals("DRAWER_ICON", icon0.getStringExtra(SearchActivity.START_MODE));
		assertEquals(0, icon0.getIntExtra(SearchActivity.ICON_INDEX, -1));
		assertEquals(2, icon2.getIntExtra(SearchActivity.ICON_INDEX, -1));

		// In DEFAULT mode the search screen stays open itself and starts nothing else.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, bar).setup().get();
		assertNull(shadowOf(search).getNextStartedActivity());
		assertFalse(search.isFinishing());
		// The widget's voice search type defaults to the assistant, which takes over the screen.
		search = Robolectric.buildActivity(SearchActivity.class, mic).setup().get();
		assertEquals(Intent.ACTION_VOICE_ASSIST, shadowOf(search).getNextStartedActivity().getAction());
		assertTrue(search.isFinishing());
		// Index 0 is the CUSTOM_LINK, which SearchActivity opens as an ACTION_VIEW of its URL
		// before finishing.
		search = Robolectric.buildActivity(SearchActivity.class, icon0).setup().get();
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.org/news", opened.getDataString());
		assertTrue(search.isFinishing());

		// On each bar type a tap on the left end (the search icon) opens the search screen and one on
		// the right end (the mic) voice search.
		for (BarType type : new BarType[] {BarType.RECTANGLE, BarType.FLAT, BarType.ROUNDED}) {
			BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
			style.barType = type;
			PrefManager.getInstance().setWidgetStyle(style);
			update(widget);
			// tap hits a real laid-out view, so it checks that the click areas cover the drawn
			// ends of the bar, which clicking a single view id cannot show.
			assertEquals(type + " left end", "DEFAULT", tap(widget, 0.02f).getStringExtra(SearchActivity.START_MODE));
			assertEquals(type + " right end", "VOICE_SEARCH", tap(widget, 0.98f).getStringExtra(SearchActivity.START_MODE));
		}
	}

	@Test
	public void searchingWithADrawerEngineShowsItAsTheLastUsedSearchOnTheWidget() throws Exception
	{
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// A solid red icon is saved to private storage for the custom engine, so its pixels stand
		// apart from the default icon.
		picture.eraseColor(Color.RED);
		Utils.saveBitmapToPrivateFile(context, picture, "own.png");
		DrawerIcon own = new DrawerIcon(DrawerIconType.SEARCH_CUSTOM, "https://example.org/?q=%s", "own", "Own", 100, "own.png");
		PrefManager.getInstance().setDrawerIcons(new ArrayList<>(Arrays.asList(own)));
		BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
		// With this flag on, the widget's left icon should follow the last search engine used.
		style.leftIconDisplayLastUsedSearch = true;
		PrefManager.getInstance().setWidgetStyle(style);
		showDrawer(Placement.BELOW, 5, false);
		int widget = placeWidget(SearchBarWidgetProvider.class);
		Bitmap before = bitmap(widget, R.id.ivLeft);

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
			click(cell(widget, R.id.belowDrawerBarGrid, 5, 0))).setup().get();
		// Idling lets the widget update that the search screen triggers be delivered; the test
		// itself never calls update before reading the widget.
		ShadowLooper.idleMainLooper();
		// The search screen switched to that engine, showing its own picture.
		ImageView searchIcon = search.findViewById(R.id.searchBar).findViewById(R.id.ivLeft);
		assertNotNull(searchIcon.getDrawable());
		// This is the centre pixel of the 64 by 64 red picture.
		assertEquals(Color.RED, ((BitmapDrawable) searchIcon.getDrawable()).getBitmap().getPixel(32, 32));
		assertEquals("own", PrefManager.getInstance().getLastSearchIcon());
		Bitmap after = bitmap(widget, R.id.ivLeft);
		assertFalse(after.sameAs(before));
		// The widget was redrawn without any update call from the test, and its centre now shows
		// the engine's red.
		assertEquals(Color.RED, after.getPixel(after.getWidth() / 2, after.getHeight() / 2));

		style.leftIconDisplayLastUsedSearch = false;
		PrefManager.getInstance().setWidgetStyle(style);
		update(widget);
		// Switching the flag off restores exactly the bitmap drawn before the search.
		assertTrue(bitmap(widget, R.id.ivLeft).sameAs(before));
	}

	@Test
	public void configureActivityReturnsTheWidgetIdAfterApplyOrAThemeAndNothingWhenBackedOut() throws Exception
	{
		int widget = placeWidget(SearchBarWidgetProvider.class);
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(widget);
		// The component comes from info.configure, which providerInfo read from the provider's
		// meta-data.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		// Resolving to AppearanceActivity shows that the manifest and the provider XML name the
		// same activity.
		assertEquals(AppearanceActivity.class.getName(),
			context.getPackageManager().resolveActivity(configure, 0).activityInfo.name);

		TestHost.startWorkManager(context);
		AppearanceActivity activity = Robolectric.buildActivity(AppearanceActivity.class, configure).setup().get();
		fragment(activity, EditWidgetFragment.class).getView().findViewById(R.id.btnApply).performClick();
		// Apply must report RESULT_OK with the widget id; without that id the host cannot tell
		// which widget was configured.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widget, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// The themes list needs the user's data folder picked (a persisted tree grant).
		Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ACSBW");
		// The tree grant is persisted before the folder is stored in PrefManager.
		context.getContentResolver().takePersistableUriPermission(folder,
			Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		PrefManager.getInstance().setUsersDataDirectory(folder.toString());
		// A fresh activity is built after the folder is set, so its ThemesFragment starts with a
		// folder available.
		activity = Robolectric.buildActivity(AppearanceActivity.class, configure).setup().get();
		RecyclerView themes = fragment(activity, ThemesFragment.class).getView().findViewById(R.id.rvThemes);
		// RecyclerView creates rows only during layout, so it is measured and laid out at a fixed
		// 1080 by 4000 size to get children to search.
		themes.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		themes.layout(0, 0, 1080, 4000);
		View theme = null;
		// Rows whose theme view is missing or hidden are skipped. The loop has no other bound, so
		// it needs at least one such row among the laid-out children.
		for (int i = 0; theme == null; i++) {
			View row = themes.getChildAt(i).findViewById(R.id.theme);
			theme = row != null && row.getVisibility() == View.VISIBLE ? row : null;
		}
		theme.performClick();
		// Idling lets the confirmation dialog that the click opens be shown before its OK button
		// is clicked.
		ShadowLooper.idleMainLooper();
		fragment(activity, ConfirmationDialog.class).getDialog().findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widget, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		ActivityController<AppearanceActivity> backedOut = Robolectric.buildActivity(AppearanceActivity.class, configure).setup();
		// Backing out must finish with RESULT_CANCELED and no result intent, which tells the host
		// not to keep the widget.
		backedOut.get().onBackPressed();
		assertTrue(backedOut.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut.get()).getResultCode());
		assertNull(shadowOf(backedOut.get()).getResultIntent());
	}

	// Rules the jobs rest on

	@Test
	public void drawerGridTakesItsColumnsAndRowsFromTheIconCountAndSitsAboveOrBelow() throws Exception
	{
		List<DrawerIcon> icons = new ArrayList<>();
		for (String name : new String[] {"a", "b", "c"}) {
			icons.add(new DrawerIcon(DrawerIconType.CUSTOM_LINK, "https://example.org/" + name, name));
		}
		// With ADD and SETTINGS: 5 icons.
		PrefManager.getInstance().setDrawerIcons(icons);
		showDrawer(Placement.BELOW, 2, false);
		int widget = placeWidget(SearchBarWidgetProvider.class);
		assertEquals(View.VISIBLE, view(widget).findViewById(R.id.belowDrawerBar).getVisibility());
		assertEquals(View.GONE, view(widget).findViewById(R.id.aboveDrawerBar).getVisibility());
		ViewGroup grid = view(widget).findViewById(R.id.belowDrawerBarGrid);
		assertEquals(3, grid.getChildCount());
		assertEquals(2, ((ViewGroup) grid.getChildAt(2)).getChildCount());
		// Cell 4 sits at row 2, column 0 and is a real icon. Cell 5 at row 2, column 1 is an
		// invisible filler that keeps the last row as wide as the others.
		assertEquals(View.VISIBLE, cell(widget, R.id.belowDrawerBarGrid, 2, 4).getVisibility());
		assertEquals(View.INVISIBLE, cell(widget, R.id.belowDrawerBarGrid, 2, 5).getVisibility());
		int iconSize = context.getResources().getDimensionPixelSize(R.dimen.drawer_icon_size);
		// The drawer backdrop is three rows of drawer_icon_size tall.
		assertEquals(3 * iconSize, bitmap(widget, R.id.ivBelowDrawerBar).getHeight());
		assertTrue(opaquePixels(bitmap(widget, R.id.ivBelowDrawerBar)) > 0);

		// 7 columns with labels: the five icons fit in one row.
		showDrawer(Placement.ABOVE, 7, true);
		update(widget);
		assertEquals(View.VISIBLE, view(widget).findViewById(R.id.aboveDrawerBar).getVisibility());
		assertEquals(View.GONE, view(widget).findViewById(R.id.belowDrawerBar).getVisibility());
		grid = view(widget).findViewById(R.id.aboveDrawerBarGrid);
		assertEquals(1, grid.getChildCount());
		// The single row holds only the five icons, not seven cells, whereas the 2-column grid
		// padded its short last row to the column count.
		assertEquals(5, ((ViewGroup) grid.getChildAt(0)).getChildCount());
		int labelSize = context.getResources().getDimensionPixelSize(R.dimen.drawer_icon_with_label_size);
		// With labels on, one row is drawer_icon_with_label_size tall.
		assertEquals(labelSize, bitmap(widget, R.id.ivAboveDrawerBar).getHeight());

		// Only a RECTANGLE bar has a drawer.
		BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
		style.barType = BarType.FLAT;
		PrefManager.getInstance().setWidgetStyle(style);
		update(widget);
		// The FLAT layout has no drawer views at all, so the lookup gives null rather than a
		// hidden view.
		assertNull(view(widget).findViewById(R.id.aboveDrawerBar));
		style.barType = BarType.RECTANGLE;
		PrefManager.getInstance().setWidgetStyle(style);
		BackOutDrawerIcon drawer = PrefManager.getInstance().getWidgetIconStyle();
		drawer.showDrawer = false;
		PrefManager.getInstance().setWidgetIconStyle(drawer);
		update(widget);
		assertEquals(View.GONE, view(widget).findViewById(R.id.aboveDrawerBar).getVisibility());
		assertEquals(View.GONE, view(widget).findViewById(R.id.belowDrawerBar).getVisibility());
	}

	@Test
	public void searchTypeAppOpensTheChosenAppAndGoogleNowTheGlobalSearch() throws Exception
	{
		// A MAIN/LAUNCHER activity is registered so the widget can find something to open for the
		// chosen package.
		installApp("org.example.notes");
		BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
		style.searchType = SearchType.APP;
		style.searchApp = new TitleAndId("org.example.notes", "Notes");
		PrefManager.getInstance().setWidgetStyle(style);
		int widget = placeWidget(SearchBarWidgetProvider.class);
		// With SearchType.APP both the bar and the mic open the chosen app.
		assertEquals("org.example.notes", click(view(widget).findViewById(R.id.ivSearchBar)).getComponent().getPackageName());
		assertEquals("org.example.notes", click(view(widget).findViewById(R.id.ivRight)).getComponent().getPackageName());

		style.searchType = SearchType.GOOGLE_NOW;
		PrefManager.getInstance().setWidgetStyle(style);
		update(widget);
		// GOOGLE_NOW sends the bar to the system's global search and the mic to hands-free voice
		// search.
		assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, click(view(widget).findViewById(R.id.ivSearchBar)).getAction());
		assertEquals(RecognizerIntent.ACTION_VOICE_SEARCH_HANDS_FREE, click(view(widget).findViewById(R.id.ivRight)).getAction());
	}

	@Test
	public void nexusDateSideOpensTheDateAppOnlyWithTheDateOnAndAnAppChosen() throws Exception
	{
		installApp("org.example.calendar");
		BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
		style.barType = BarType.NEXUS;
		style.dateApp = new TitleAndId("org.example.calendar", "Calendar");
		PrefManager.getInstance().setWidgetStyle(style);
		int widget = placeWidget(SearchBarWidgetProvider.class);
		// Before barSide changes, the pill on the left opens search and the date on the right
		// opens the chosen calendar app.
		assertEquals(SearchActivity.class.getName(), click(view(widget).findViewById(R.id.clickableLeft)).getComponent().getClassName());
		assertEquals("org.example.calendar", click(view(widget).findViewById(R.id.clickableRight)).getComponent().getPackageName());

		style.barSide = BarSide.RIGHT;
		PrefManager.getInstance().setWidgetStyle(style);
		update(widget);
		assertEquals("org.example.calendar", click(view(widget).findViewById(R.id.clickableLeft)).getComponent().getPackageName());
		assertEquals(SearchActivity.class.getName(), click(view(widget).findViewById(R.id.clickableRight)).getComponent().getClassName());

		style.dateUse = false;
		PrefManager.getInstance().setWidgetStyle(style);
		update(widget);
		// With the date off, both sides open search even though dateApp is still set.
		for (int side : new int[] {R.id.clickableLeft, R.id.clickableRight}) {
			assertEquals(SearchActivity.class.getName(), click(view(widget).findViewById(side)).getComponent().getClassName());
		}
	}

	// Helpers

	/** Binds a new widget to the provider as the launcher does, then sends the system's first update. */
	private int placeWidget(Class<? extends AppWidgetProvider> providerClass) throws Exception
	{
		ComponentName component = new ComponentName(context, providerClass);
		// Provider info is registered once per component; later widgets of the same provider reuse
		// it.
		if (manager.getInstalledProviders().stream().noneMatch(p -> p.provider.equals(component))) {
			shadowOf(manager).addInstalledProvider(providerInfo(component));
		}
		int id = nextWidgetId++;
		shadowOf(manager).bindAppWidgetId(id, component);
		// Sends the same first update the system sends, so the widget has views before it is
		// returned.
		update(id);
		return id;
	}

	private void update(int id)
	{
		// The intent is explicit to the widget's provider and carries only this id, so no other
		// widget is redrawn; idling then runs the provider, whose views the shadow holds
		// afterwards.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
			.setComponent(manager.getAppWidgetInfo(id).provider)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		ShadowLooper.idleMainLooper();
	}

	/** The provider info the system builds from the receiver's appwidget-provider meta-data. */
	private AppWidgetProviderInfo providerInfo(ComponentName component) throws Exception
	{
		PackageManager pm = context.getPackageManager();
		ActivityInfo receiver = pm.getReceiverInfo(component, PackageManager.GET_META_DATA);
		XmlResourceParser parser = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Advances to the root element so that obtainStyledAttributes reads that element's
		// attributes.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		int[] attrs = {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.configure};
		// obtainStyledAttributes expects the attribute ids in ascending order. After sorting,
		// binarySearch gives each attribute's index in the TypedArray.
		Arrays.sort(attrs);
		TypedArray values = context.obtainStyledAttributes(parser, attrs);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = component;
		// An attribute missing from the XML gives 0.
		info.minWidth = values.getDimensionPixelSize(Arrays.binarySearch(attrs, android.R.attr.minWidth), 0);
		info.minHeight = values.getDimensionPixelSize(Arrays.binarySearch(attrs, android.R.attr.minHeight), 0);
		info.initialLayout = values.getResourceId(Arrays.binarySearch(attrs, android.R.attr.initialLayout), 0);
		info.configure = new ComponentName(context, values.getString(Arrays.binarySearch(attrs, android.R.attr.configure)));
		// The TypedArray is recycled only after every value has been copied out.
		values.recycle();
		return info;
	}

	private View view(int id)
	{
		return shadowOf(manager).getViewFor(id);
	}

	private Bitmap bitmap(int id, int imageViewId)
	{
		// Assumes the view is an ImageView whose drawable is a BitmapDrawable, as RemoteViews
		// bitmaps are applied; anything else throws ClassCastException.
		return ((BitmapDrawable) ((ImageView) view(id).findViewById(imageViewId)).getDrawable()).getBitmap();
	}

	/** The whole widget as a home screen would show it in a cell of its minimum size. */
	private Bitmap render(int id)
	{
		View view = view(id);
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
		int height = 3 * info.minHeight;
		// Measuring and laying out with EXACTLY specs gives the view its size before it is drawn.
		view.measure(View.MeasureSpec.makeMeasureSpec(info.minWidth, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, info.minWidth, height);
		Bitmap picture = Bitmap.createBitmap(info.minWidth, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		// A render with no more opaque pixels than ten full rows' worth (minWidth times 10) counts
		// as blank and fails.
		assertTrue(opaquePixels(picture) > info.minWidth * 10);
		return picture;
	}

	/**
	 * Shows the widget on a home screen in a cell of its minimum size, taps it on the bar's middle
	 * line at a fraction of its width and returns the activity intent the tap starts.
	 */
	private Intent tap(int id, float across)
	{
		View widget = view(id);
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
		// Attaching the view to an activity's content gives it a real layout, so getWidth and the
		// children's tops are set.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(widget, new ViewGroup.LayoutParams(info.minWidth, 3 * info.minHeight));
		ShadowLooper.idleMainLooper();
		View bar = widget.findViewById(R.id.ivSearchBar);
		float x = across * widget.getWidth();
		float y = bar.getHeight() / 2f;
		// y starts as the bar's middle relative to the bar, then adds the top of each ancestor up
		// to the widget. For example, a bar 48 pixels tall at top 10 inside a parent at top 20
		// gives y = 24 + 10 + 20 = 54.
		for (View v = bar; v != widget; v = (View) v.getParent()) {
			y += v.getTop();
		}
		long now = SystemClock.uptimeMillis();
		// A DOWN followed 50 ms later by an UP at the same point is treated as a click by the view
		// under it.
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		((ViewGroup) widget.getParent()).removeView(widget);
		// Activities started by the tap are recorded on the application's shadow.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("a tap at " + across + " of the width starts nothing", started);
		return started;
	}

	private static int opaquePixels(Bitmap bitmap)
	{
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// `>>> 24` takes the alpha byte; only alpha above 128 counts. For example,
				// 0x80FF0000 has alpha 128 and is not counted.
				count += (bitmap.getPixel(x, y) >>> 24) > 128 ? 1 : 0;
			}
		}
		return count;
	}

	/** Drawer cell n of the grid, counted row by row. */
	private View cell(int id, int gridId, int columns, int n)
	{
		ViewGroup grid = view(id).findViewById(gridId);
		// With 2 columns, n = 5 gives row 5 / 2 = 2 and column 5 % 2 = 1.
		return ((ViewGroup) grid.getChildAt(n / columns)).getChildAt(n % columns);
	}

	/** Taps a view of the widget and returns the activity intent the tap starts. */
	private Intent click(View view)
	{
		// performClick returns true only when a click listener ran, so a view with no pending
		// intent fails here.
		assertTrue(view.performClick());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	private void showDrawer(Placement placement, int columns, boolean labels)
	{
		BackOutDrawerIcon drawer = PrefManager.getInstance().getWidgetIconStyle();
		drawer.showDrawer = true;
		drawer.placement = placement;
		drawer.columns = columns;
		drawer.iconLabelUse = labels;
		// Settings take effect on a placed widget only after its next update.
		PrefManager.getInstance().setWidgetIconStyle(drawer);
	}

	private void installApp(String packageName)
	{
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	private static <T extends Fragment> T fragment(AppearanceActivity activity, Class<T> type)
	{
		// Only the manager's own fragments are scanned, which include dialog fragments such as
		// ConfirmationDialog. If none matches, the test fails with an AssertionError.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type.getSimpleName() + " not shown");
	}
}
