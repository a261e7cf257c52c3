/*
 * Tests SearchActivity under Robolectric. It covers searching from the text field, the
 * saved-search history in PrefManager, and a suggestion list that merges history, installed apps
 * and keywords from a local stub service. It also covers the drawer bar of icons (adding, editing,
 * removing and arranging them), clipboard and voice actions, dragging the bars, the launcher
 * shortcut and the one-time tooltip. setUp makes starts fail unless an installed activity resolves
 * the intent and installs one https browser; tests install more packages through install. Each
 * test starts the activity with an intent and drains the main looper. Work that ends on another
 * thread is awaited with waitFor, which polls a condition while idling the looper for up to ten
 * seconds.
 */
package com.pririrex.csbw;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.classes.BackOutDrawerIcon;
import com.pririrex.csbw.classes.DrawerIcon;
import com.pririrex.csbw.classes.DrawerIconType;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.StartMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubservices.StubServer;
import stubservices.SuggestionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// A tall screen, so every suggestion row is laid out.
@Config(qualifiers = "w400dp-h1000dp")
public class SearchActivityTest
{
	/**
	 * Package of the browser that setUp installs to answer https links.
	 */
	private static final String BROWSER = "org.example.browser";

	private Application mApp;
	private PrefManager mPrefs;


	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PrefManager.getInstance();
		// Starts fail as on a device when no installed activity answers the intent.
		shadowOf(mApp).checkActivities(true);
		// With checkActivities on, web search URLs need this browser to resolve, or the start
		// would fail.
		install(BROWSER, "Browser", viewFilter("https"));
	}


	@Test
	public void searchKeyOpensTheWebSearchOfGoogleWhenNoEngineIsChosenAndCloses()
	{
		SearchActivity activity = start(null);
		EditText search = activity.findViewById(R.id.etSearch);
		// An empty field does nothing on the search key: nothing is started and the screen stays
		// open.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The query is form-encoded into q: the space becomes "+" and "&" becomes "%26", giving
		// "a+b%26c", so the "&" cannot end the parameter early.
		type(activity, "a b&c");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.google.com/search?q=a+b%26c", opened.getDataString());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void searchGoesToTheChosenEnginesAppOrItsWebSearchOrTheCustomUrl()
	{
		// widgetIcon(0) selects the DuckDuckGo engine. widgetIcon(1) selects the custom engine,
		// whose URL takes the query at %s.
		mPrefs.setDrawerIcons(Arrays.asList(
			new DrawerIcon(DrawerIconType.SEARCH_DUCK_DUCK_GO, null, "DuckDuckGo"),
			new DrawerIcon(DrawerIconType.SEARCH_CUSTOM, "https://example.org/find?q=%s&lang=en", "Find")));

		// Without the engine's app, its web search in any browser.
		SearchActivity activity = start(widgetIcon(0));
		searchFor(activity, "tea cups");
		assertEquals("https://duckduckgo.com/?q=tea+cups", shadowOf(activity).getNextStartedActivity().getDataString());

		// Once a package with an ACTION_SEARCH activity is installed, the search goes to that app
		// with the raw text in SearchManager.QUERY, not to the web.
		install("com.duckduckgo.mobile.android", "DuckDuckGo", new IntentFilter(Intent.ACTION_SEARCH));
		activity = start(widgetIcon(0));
		searchFor(activity, "tea cups");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, opened.getAction());
		assertEquals("com.duckduckgo.mobile.android", opened.getPackage());
		assertEquals("tea cups", opened.getStringExtra(SearchManager.QUERY));
		assertTrue(activity.isFinishing());

		activity = start(widgetIcon(1));
		// "50% off" encodes to "50%25+off" in place of %s, and the rest of the template
		// ("&lang=en") is kept.
		searchFor(activity, "50% off");
		assertEquals("https://example.org/find?q=50%25+off&lang=en", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void searchesAreKeptAndSuggestedByPrefix() throws IOException
	{
		// Each search runs in a new activity. waitFor holds until the query is the newest saved
		// entry, so the next search sees it. "Weather" replaces the earlier "weather", which shows
		// that repeats are matched ignoring case.
		for (String query : new String[] {"weather", "wimbledon", "news", "Weather"}) {
			searchFor(start(null), query);
			waitFor(() -> query.equals(mPrefs.getSavedSearch(mPrefs.getSavedSearchesCount() - 1)));
		}
		assertEquals(Arrays.asList("wimbledon", "news", "Weather"), history());

		// The history entry "Weather" comes first. No second "weather" keyword follows it, whereas
		// the later test shows "weather" when the history holds no such entry.
		StubServer.serve("/complete/search", new SuggestionService());
		SearchActivity activity = start(null);
		assertEquals(Arrays.asList("Weather", "weather today", "weather tomorrow", "weekend"),
			suggestionsFor(activity, "we"));
	}


	@Test
	public void aRepeatedQueryMovesToTheNewestPlaceAndFiftyShrinkToTheNewestTwentyFive()
	{
		// 49 entries, "query 0" to "query 48", with the newest at the end.
		for (int i = 0; i < 49; i++) {
			mPrefs.setSavedSearch(i, "query " + i);
		}
		mPrefs.setSavedSearchesCount(49);

		// "QUERY 3" matches "query 3" ignoring case. The old entry is removed and the new text is
		// placed last (index 48), so "query 4" moves up to index 3 and the size stays 49.
		searchFor(start(null), "QUERY 3");
		waitFor(() -> "QUERY 3".equals(mPrefs.getSavedSearch(48)));
		List<String> history = history();
		assertEquals(49, history.size());
		assertEquals("query 2", history.get(2));
		assertEquals("query 4", history.get(3));
		assertEquals("query 48", history.get(47));

		// The 50th entry triggers the trim to the newest 25 (positions 25 to 49). Position 25 held
		// "query 26", so it becomes index 0, followed by "query 48" at 22, "QUERY 3" at 23 and
		// "new" at 24.
		searchFor(start(null), "new");
		waitFor(() -> mPrefs.getSavedSearchesCount() == 25 && "new".equals(mPrefs.getSavedSearch(24)));
		history = history();
		assertEquals("query 26", history.get(0));
		assertEquals("query 48", history.get(22));
		assertEquals("QUERY 3", history.get(23));
	}


	@Test
	public void suggestionsWhileTypingCanBeTappedAndHideWhenTheFieldIsEmptied() throws IOException
	{
		StubServer.serve("/complete/search", new SuggestionService());
		install("org.example.radar", "Weather Radar", launcherFilter());
		mPrefs.setSavedSearch(0, "weekend trips");
		mPrefs.setSavedSearchesCount(1);

		SearchActivity activity = start(null);
		// Default order is history, then apps, then keywords. Matching ignores case, since "We"
		// finds "weekend trips" and "Weather Radar".
		assertEquals(Arrays.asList("weekend trips", "Weather Radar", "weather", "weather today", "weather tomorrow", "weekend"),
			suggestionsFor(activity, "We"));
		type(activity, "");
		assertEquals(View.GONE, activity.findViewById(R.id.rvSuggestionList).getVisibility());

		// Row 1 is the app row: tapping it launches that app and closes the screen.
		suggestionsFor(activity, "we");
		RecyclerView list = activity.findViewById(R.id.rvSuggestionList);
		list.getChildAt(1).performClick();
		Intent launched = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.example.radar", launched.getComponent().getPackageName());
		assertTrue(activity.isFinishing());

		activity = start(null);
		// Tapping the typed text searches it, with "&" encoded as %26.
		assertEquals(Arrays.asList("at&t"), suggestionsFor(activity, "at&t"));
		list = activity.findViewById(R.id.rvSuggestionList);
		list.getChildAt(0).performClick();
		assertEquals("https://www.google.com/search?q=at%26t", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void suggestionsFollowTheConfiguredOrderAndCountsAndAFailedRequestShowsAToast() throws IOException
	{
		StubServer.serve("/complete/search", new SuggestionService());
		install("org.example.radar", "Weather Radar", launcherFilter());
		install("org.example.wear", "Wear Watch", launcherFilter());
		mPrefs.setSavedSearch(0, "weather alps");
		mPrefs.setSavedSearch(1, "weekend trips");
		mPrefs.setSavedSearchesCount(2);
		// Order settings: keywords 0, apps 1, history 2. The counts 2, 1 and 1 give two keywords,
		// one app and one history entry.
		mPrefs.setSuggestionsKeywordsOrder(0);
		mPrefs.setSuggestionsAppsOrder(1);
		mPrefs.setSuggestionsHistoryOrder(2);
		mPrefs.setSuggestionsKeywordsCount(2);
		mPrefs.setSuggestionsAppsCount(1);
		mPrefs.setSuggestionsHistoryCount(1);
		SearchActivity activity = start(null);
		List<String> shown = suggestionsFor(activity, "we");
		// The one history slot holds "weekend trips", the newer of the two entries, not "weather
		// alps".
		assertEquals(Arrays.asList("weather", "weather today", shown.get(2), "weekend trips"), shown);
		// Either app may fill the single app slot, since their order is not fixed.
		assertTrue(shown.get(2).equals("Weather Radar") || shown.get(2).equals("Wear Watch"));

		// Turning off history and apps leaves only the keyword rows.
		mPrefs.setSuggestionsHistoryUse(false);
		mPrefs.setSuggestionsAppsUse(false);
		assertEquals(Arrays.asList("weather", "weather today"), suggestionsFor(start(null), "we"));

		mPrefs.setSuggestionsKeywordsCount(0);
		mPrefs.setSuggestionsAppsCount(0);
		mPrefs.setSuggestionsHistoryCount(0);
		activity = start(null);
		type(activity, "we");
		// With every count at zero no list will appear, so one idle is enough in place of waitFor.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.rvSuggestionList).getVisibility());

		mPrefs.setSuggestionsKeywordsCount(2);
		// The handler throws, so the suggestion request fails. The test expects a toast and no
		// list.
		StubServer.serve("/complete/search", exchange -> { throw new IOException("service down"); });
		activity = start(null);
		type(activity, "we");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// Formatting with an empty argument gives the message's fixed start, so startsWith accepts
		// whatever error text follows.
		String prefix = activity.getString(R.string.couldnt_show_suggestions, "");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(prefix));
		assertEquals(View.GONE, activity.findViewById(R.id.rvSuggestionList).getVisibility());
	}



	@Test
	public void addIconOpensTheAddMenuAndTheChosenSearchEngineIsInsertedFirstAndKept()
	{
		SearchActivity activity = start(null);
		// With the default icons, position 0 is ADD, followed by SETTINGS.
		drawerIcon(activity, 0).performClick();
		choose(R.string.search_item);
		choose(R.string.duck_duck_go);
		assertEquals(3, drawerBar(activity).getAdapter().getItemCount());
		assertEquals(Arrays.asList(DrawerIconType.SEARCH_DUCK_DUCK_GO, DrawerIconType.ADD, DrawerIconType.SETTINGS),
			types(mPrefs.getDrawerIcons(true, true)));

		// A new start reads the icons back from PrefManager, so the added engine is still there.
		activity = start(null);
		assertEquals(3, drawerBar(activity).getAdapter().getItemCount());
		assertEquals(DrawerIconType.SEARCH_DUCK_DUCK_GO, mPrefs.getDrawerIcons(true, true).get(0).type);
	}


	@Test
	public void theAddMenusAppActionCustomSearchAndLinkEachInsertTheirIconFirst()
	{
		// Each added icon is inserted first, so the final order is the reverse of the order of
		// adding, ahead of ADD and SETTINGS.
		install("org.example.radar", "Weather Radar", launcherFilter());
		SearchActivity activity = start(null);
		drawerIcon(activity, 0).performClick();
		choose(R.string.app);
		choose("Weather Radar");
		addIcon(activity);
		choose(R.string.action);
		choose(R.string.cut);
		addIcon(activity);
		choose(R.string.search_item);
		choose(R.string.custom);
		iconSettings("example.org/find?q=%s");
		addIcon(activity);
		choose(R.string.custom_link);
		iconSettings("https://example.org/news");

		List<DrawerIcon> icons = mPrefs.getDrawerIcons(true, true);
		assertEquals(Arrays.asList(DrawerIconType.CUSTOM_LINK, DrawerIconType.SEARCH_CUSTOM, DrawerIconType.CUT,
			DrawerIconType.APP, DrawerIconType.ADD, DrawerIconType.SETTINGS), types(icons));
		assertEquals("https://example.org/news", icons.get(0).data);
		assertEquals("https://example.org/find?q=%s", icons.get(1).data);
		// An APP icon stores the package name.
		assertEquals("org.example.radar", icons.get(3).data);
		assertEquals(6, drawerBar(activity).getAdapter().getItemCount());
	}


	@Test
	public void aFreeUserWithSixIconsGetsTheUpgradePromptInsteadOfTheAddMenu()
	{
		// Three icons plus ADD and SETTINGS make five items. The fourth icon added below makes
		// six, which is where a free user gets the upgrade prompt.
		List<DrawerIcon> icons = new ArrayList<>();
		for (DrawerIconType type : new DrawerIconType[] {DrawerIconType.CUT, DrawerIconType.COPY, DrawerIconType.PASTE}) {
			icons.add(new DrawerIcon(type, null, type.name()));
		}
		mPrefs.setDrawerIcons(icons);
		SearchActivity activity = start(null);
		addIcon(activity);
		assertTrue(dialogText().contains(activity.getString(R.string.add_drawer_item)));
		ShadowDialog.getLatestDialog().dismiss();

		icons.add(new DrawerIcon(DrawerIconType.VOICE_SEARCH, null, "Voice"));
		mPrefs.setDrawerIcons(icons);
		activity = start(null);
		addIcon(activity);
		assertTrue(dialogText().contains(activity.getString(R.string.upgrade_to_pro_for_unlock_slots)));
		ShadowDialog.getLatestDialog().dismiss();

		mPrefs.setPro(true);
		activity = start(null);
		addIcon(activity);
		assertTrue(dialogText().contains(activity.getString(R.string.add_drawer_item)));
	}



	/**
	 * Native graphics decodes real pixels, so the widths of saved pictures can be checked.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void longPressOffersEditWithOwnPictureAndRemove() throws IOException
	{
		BackOutDrawerIcon style = mPrefs.getDrawerIconStyle();
		style.iconLabelUse = true;
		mPrefs.setDrawerIconStyle(style);
		mPrefs.setDrawerIcons(Arrays.asList(
			new DrawerIcon(DrawerIconType.CUSTOM_LINK, "https://example.org", "Example"),
			new DrawerIcon(DrawerIconType.CUT, null, "Cut")));
		// The picture picker is started as ACTION_CHOOSER. With checkActivities on, it needs this
		// handler to resolve.
		install("android", "Chooser", new IntentFilter(Intent.ACTION_CHOOSER));
		File picture = picture("picture.png", 40, 30);

		SearchActivity activity = start(null);
		Dialog dialog = editIcon(activity, 0);
		((EditText) dialog.findViewById(R.id.etTitle)).setText("News");
		((EditText) dialog.findViewById(R.id.etUrl)).setText("example.org/news");
		((SeekBar) dialog.findViewById(R.id.sbScale)).setProgress(30);
		pick(activity, dialog, picture);
		dialog.findViewById(R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();

		DrawerIcon edited = mPrefs.getDrawerIcons(true, true).get(0);
		assertEquals("News", edited.title);
		assertEquals("https://example.org/news", edited.data);
		assertEquals(80, edited.scale);
		// iconPath is relative to the files dir. The saved picture keeps the 40-pixel width of the
		// picked file.
		assertEquals(40, BitmapFactory.decodeFile(new File(mApp.getFilesDir(), edited.iconPath).getPath()).getWidth());

		// A picture the size of the drawn icon, at scale 100, then a file that is no picture: the
		// picture is kept and stays usable after the bar has drawn it.
		File text = new File(mApp.getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no picture".getBytes());
		}
		dialog = editIcon(activity, 0);
		((SeekBar) dialog.findViewById(R.id.sbScale)).setProgress(50);
		pick(activity, dialog, picture("square.png", 32, 32));
		// Picking a file that does not decode leaves the previous picture (32 wide) in place.
		pick(activity, dialog, text);
		dialog.findViewById(R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
		edited = mPrefs.getDrawerIcons(true, true).get(0);
		assertEquals(32, BitmapFactory.decodeFile(new File(mApp.getFilesDir(), edited.iconPath).getPath()).getWidth());
		dialog = editIcon(activity, 0);
		assertFalse(shownIcon(dialog).isRecycled());

		// A picture picked and then removed leaves the icon as it was.
		pick(activity, dialog, picture);
		dialog.findViewById(R.id.ivRemove).performClick();
		dialog.findViewById(R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
		// The saved 32-wide picture is still what the dialog shows.
		assertEquals(32, shownIcon(editIcon(activity, 0)).getWidth());
		ShadowDialog.getLatestDialog().dismiss();

		// Position 1 is the CUT icon, which the remove action deletes.
		drawerIcon(activity, 1).performLongClick();
		menu(R.id.remove);
		assertEquals(Arrays.asList(DrawerIconType.CUSTOM_LINK, DrawerIconType.ADD, DrawerIconType.SETTINGS),
			types(mPrefs.getDrawerIcons(true, true)));
		assertEquals(3, drawerBar(activity).getAdapter().getItemCount());
	}


	/**
	 * Writes a blank PNG of the given size into the cache dir, replacing any file of the same
	 * name.
	 */
	private File picture(String name, int width, int height) throws IOException
	{
		File picture = new File(mApp.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}


	/**
	 * Long-pressing an icon opens its popup menu. Choosing edit opens a dialog, which is returned
	 * as the latest dialog.
	 */
	private static Dialog editIcon(SearchActivity activity, int position)
	{
		drawerIcon(activity, position).performLongClick();
		menu(R.id.edit);
		return ShadowDialog.getLatestDialog();
	}


	/**
	 * Tapping the dialog's picture opens the chooser for a result. The result is answered with a
	 * file Uri, as a picker would return. getNextStartedActivityForResult removes that start from
	 * the shadow's queue.
	 */
	private static void pick(SearchActivity activity, Dialog dialog, File file)
	{
		dialog.findViewById(R.id.ivIcon).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}


	/**
	 * Assumes the dialog shows a BitmapDrawable; any other drawable throws ClassCastException.
	 */
	private static Bitmap shownIcon(Dialog dialog)
	{
		return ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.ivIcon)).getDrawable()).getBitmap();
	}


	@Test
	public void arrangeModeLetsIconsBeDraggedAndTheOrderIsKept()
	{
		mPrefs.setDrawerIcons(Arrays.asList(
			new DrawerIcon(DrawerIconType.CUT, null, "Cut"),
			new DrawerIcon(DrawerIconType.COPY, null, "Copy"),
			new DrawerIcon(DrawerIconType.PASTE, null, "Paste")));
		SearchActivity activity = start(null);
		drawerIcon(activity, 0).performLongClick();
		menu(R.id.arrange);
		// The arrange menu item switches arrange mode on and shows a toast.
		assertEquals(activity.getString(R.string.arrange_mode_on), ShadowToast.getTextOfLatestToast());

		RecyclerView bar = drawerBar(activity);
		View from = drawerIcon(activity, 0);
		View to = drawerIcon(activity, 2);
		// The drag runs along the row's vertical centre, from the centre of the first icon to
		// three quarters into the third, past that icon's centre.
		float y = from.getTop() + from.getHeight() / 2f;
		float startX = from.getLeft() + from.getWidth() / 2f;
		float endX = to.getLeft() + to.getWidth() * 0.75f;
		long down = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, y, 0));
		// The touch is held past the long-press timeout, plus 100 ms, so the drag starts before
		// any move arrives.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		// Ten small moves, each followed by 20 ms of looper time, let the drag follow the finger
		// rather than jump.
		for (int step = 1; step <= 10; step++) {
			bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
				startX + (endX - startX) * step / 10, y, 0));
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, endX, y, 0));
		ShadowLooper.idleMainLooper();

		List<DrawerIconType> arranged = Arrays.asList(DrawerIconType.COPY, DrawerIconType.PASTE, DrawerIconType.CUT,
			DrawerIconType.ADD, DrawerIconType.SETTINGS);
		// CUT moved from position 0 to 2, and the stored order changed at once.
		assertEquals(arranged, types(mPrefs.getDrawerIcons(true, true)));
		// In arrange mode, back only turns the mode off and does not close the screen.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.arrange_mode_off), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		start(null);
		assertEquals(arranged, types(mPrefs.getDrawerIcons(true, true)));
	}



	@Test
	public void cutCopyAndPasteIconsUseTheClipboard()
	{
		mPrefs.setDrawerIcons(Arrays.asList(
			new DrawerIcon(DrawerIconType.CUT, null, "Cut"),
			new DrawerIcon(DrawerIconType.COPY, null, "Copy"),
			new DrawerIcon(DrawerIconType.PASTE, null, "Paste")));
		SearchActivity activity = start(null);
		EditText search = activity.findViewById(R.id.etSearch);
		ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		// Icons at positions 0, 1 and 2 are cut, copy and paste. Cut puts the text on the
		// clipboard and empties the field.
		type(activity, "red shoes");
		drawerIcon(activity, 0).performClick();
		assertEquals("red shoes", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("", search.getText().toString());

		// Paste fills the emptied field with the clip.
		drawerIcon(activity, 2).performClick();
		assertEquals("red shoes", search.getText().toString());

		type(activity, "blue hat");
		// Copy replaces the clip but leaves the field as it was.
		drawerIcon(activity, 1).performClick();
		assertEquals("blue hat", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("blue hat", search.getText().toString());
	}


	@Test
	public void appLinkAndSettingsIconsOpenTheirTargetAndCloseTheScreen()
	{
		install("org.example.radar", "Weather Radar", launcherFilter());
		mPrefs.setDrawerIcons(Arrays.asList(
			new DrawerIcon(DrawerIconType.APP, "org.example.radar", "Weather Radar"),
			new DrawerIcon(DrawerIconType.CUSTOM_LINK, "https://example.org/news", "News")));

		SearchActivity activity = start(null);
		drawerIcon(activity, 0).performClick();
		assertEquals("org.example.radar", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(activity.isFinishing());

		activity = start(null);
		drawerIcon(activity, 1).performClick();
		assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());

		activity = start(null);
		// Two icons, then ADD at 2, put SETTINGS at 3. It opens MainActivity.
		drawerIcon(activity, 3).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void aSearchEngineIconBecomesTheCurrentEngineAndShowsItsIconInTheBar() throws IOException
	{
		// openFileOutput writes into the files dir, where the custom icon's picture file name is
		// resolved.
		try (FileOutputStream out = mApp.openFileOutput("icon_find.png", Context.MODE_PRIVATE)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		mPrefs.setDrawerIcons(Arrays.asList(
			new DrawerIcon(DrawerIconType.SEARCH_DUCK_DUCK_GO, null, "DuckDuckGo"),
			new DrawerIcon(DrawerIconType.SEARCH_CUSTOM, "https://example.org/find?q=%s", "find", "Find", 100, "icon_find.png")));

		SearchActivity activity = start(null);
		drawerIcon(activity, 0).performClick();
		ImageView left = activity.findViewById(R.id.ivLeft);
		// The engine's picture in ivLeft was decoded from the duckduckgo drawable resource.
		assertEquals(R.drawable.duckduckgo, shadowOf(((BitmapDrawable) left.getDrawable()).getBitmap()).getCreatedFromResId());
		// The tapped engine's id is stored as the last search icon, and the next search uses that
		// engine.
		assertEquals(mPrefs.getDrawerIcons(true, true).get(0).id, mPrefs.getLastSearchIcon());
		searchFor(activity, "owls");
		assertEquals("https://duckduckgo.com/?q=owls", shadowOf(activity).getNextStartedActivity().getDataString());

		// The widget's icon start: the search's own picture is shown.
		activity = start(widgetIcon(1));
		left = activity.findViewById(R.id.ivLeft);
		// Starting from the widget icon shows that engine's own 40-wide picture.
		assertEquals(40, ((BitmapDrawable) left.getDrawable()).getBitmap().getWidth());
	}


	@Test
	public void voiceSearchStartsTheRecognizerAsSetFallingBackAndSearchesTheFirstResult()
	{
		SearchActivity activity = start(null);
		// No speech handler is installed yet, so starting voice search fails with a toast.
		activity.findViewById(R.id.right).performClick();
		assertEquals(activity.getString(R.string.couldnt_start_voice_search), ShadowToast.getTextOfLatestToast());

		// The widget's voice start asks for the assistant (the default setting); without one, the recognizer.
		install("org.example.voice", "Voice", new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		Intent voice = new Intent(mApp, SearchActivity.class).putExtra(SearchActivity.START_MODE, StartMode.VOICE_SEARCH.name());
		activity = start(voice);
		Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		// The recognizer returns a list of results, and only the first ("cheap flights") is
		// searched.
		shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK,
			new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("cheap flights", "sheep flights"))));
		assertEquals("https://www.google.com/search?q=cheap+flights", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());

		// Once an assistant handler exists, the same start opens it directly instead of the
		// recognizer.
		install("org.example.assistant", "Assistant", new IntentFilter(Intent.ACTION_VOICE_ASSIST));
		activity = start(voice);
		assertEquals(Intent.ACTION_VOICE_ASSIST, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void theBarsAreDraggedToANewHeightThatIsKept()
	{
		SearchActivity activity = start(null);
		EditText search = activity.findViewById(R.id.etSearch);
		float before = activity.findViewById(R.id.bars).getTranslationY();
		// A long press on the field starts dragging the bars.
		search.performLongClick();
		long down = SystemClock.uptimeMillis();
		for (float y : new float[] {100, 180, 250}) {
			search.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		search.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 250, 0));
		// The moves run from y 100 to y 250, so the bars move 150 pixels from where they started,
		// within half a pixel.
		assertEquals(before + 150, activity.findViewById(R.id.bars).getTranslationY(), 0.5f);

		activity = start(null);
		// The new height is stored and restored on the next start.
		assertEquals(before + 150, activity.findViewById(R.id.bars).getTranslationY(), 0.5f);
	}


	@Test
	public void aShortcutRequestReturnsTheShortcutAndCloses()
	{
		// A shortcut request returns its result and finishes without showing the search screen.
		SearchActivity activity = start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SearchActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(activity.getString(R.string.search_shortcut_label), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(mApp.getResources().getResourceName(R.mipmap.ic_launcher), icon.resourceName);
	}


	@Test
	public void theDragTooltipShowsOncePerInstall()
	{
		String tooltip = mApp.getString(R.string.drag_tooltip);
		SearchActivity activity = start(null);
		// The tooltip appears only after a delay, so one second of looper time is run first.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(texts(activity.getWindow().getDecorView()).contains(tooltip));
		// The app's padding step leaves only the tooltip's arrow between the search bar and the bubble.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View bar = activity.findViewById(R.id.searchBar);
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, tooltip, View.FIND_VIEWS_WITH_TEXT);
		View bubble = found.get(0);
		int[] barAt = new int[2];
		int[] bubbleAt = new int[2];
		bar.getLocationInWindow(barAt);
		bubble.getLocationInWindow(bubbleAt);
		// The gap between the bar's bottom and the bubble's top must be less than half the bar's
		// height.
		assertTrue(bubbleAt[1] - barAt[1] - bar.getHeight() < bar.getHeight() / 2);

		// The tooltip was shown once, so a second start must not show it again.
		activity = start(null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(texts(activity.getWindow().getDecorView()).contains(tooltip));
	}

	// helpers of the drawer

	private static void menu(int itemId)
	{
		// Calls the latest popup's click listener directly with the item, then idles so the action
		// takes effect.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		ShadowLooper.idleMainLooper();
	}

	private static RecyclerView drawerBar(SearchActivity activity)
	{
		// The lookup searches only inside belowDrawerBar.
		return activity.findViewById(R.id.belowDrawerBar).findViewById(R.id.rvDrawerBar);
	}


	private static View drawerIcon(SearchActivity activity, int position)
	{
		// Idling first lays out the adapter's latest changes. A position not laid out has no
		// holder and makes this throw NullPointerException.
		ShadowLooper.idleMainLooper();
		return drawerBar(activity).findViewHolderForAdapterPosition(position).itemView;
	}


	/** Taps the drawer's ADD icon. */
	private void addIcon(SearchActivity activity)
	{
		// Uses the index of ADD in the stored list as its position in the bar.
		List<DrawerIcon> icons = mPrefs.getDrawerIcons(true, true);
		for (int i = 0; i < icons.size(); i++) {
			if (icons.get(i).type == DrawerIconType.ADD) {
				drawerIcon(activity, i).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no ADD icon");
	}


	private void choose(int titleId)
	{
		choose(mApp.getString(titleId));
	}


	/** Taps the row titled title in the icon dialog on screen. */
	private static void choose(String title)
	{
		// Only rows that are laid out are searched, and the test fails when none has the title.
		ShadowLooper.idleMainLooper();
		RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
				row.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}


	/** Fills the URL of the icon settings dialog on screen and taps OK. */
	private static void iconSettings(String url)
	{
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etUrl)).setText(url);
		dialog.findViewById(R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
	}


	private static String dialogText()
	{
		ShadowLooper.idleMainLooper();
		// Gathers all text in the latest dialog's window, so a check can look for a message
		// anywhere in it.
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}


	private static String texts(View root)
	{
		StringBuilder text = new StringBuilder();
		collectTexts(root, text);
		return text.toString();
	}


	private static void collectTexts(View view, StringBuilder text)
	{
		// EditText is a TextView, so field contents are collected too. Each text ends with a
		// newline.
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}


	private static List<DrawerIconType> types(List<DrawerIcon> icons)
	{
		List<DrawerIconType> types = new ArrayList<>();
		for (DrawerIcon icon : icons) {
			types.add(icon.type);
		}
		return types;
	}

	// helpers

	private SearchActivity start(Intent intent)
	{
		// A null intent gives the default launch.
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}


	private Intent widgetIcon(int index)
	{
		// Starts as the widget's drawer icon would, with index selecting an entry of the drawer
		// icons.
		return new Intent(mApp, SearchActivity.class)
			.putExtra(SearchActivity.START_MODE, StartMode.DRAWER_ICON.name())
			.putExtra(SearchActivity.ICON_INDEX, index);
	}


	private static void type(SearchActivity activity, String text)
	{
		((EditText) activity.findViewById(R.id.etSearch)).setText(text);
	}


	private static void searchFor(SearchActivity activity, String query)
	{
		type(activity, query);
		((EditText) activity.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}


	/** Types text and waits for the suggestion list; returns the titles of its rows. */
	private static List<String> suggestionsFor(SearchActivity activity, String text)
	{
		RecyclerView list = activity.findViewById(R.id.rvSuggestionList);
		// Hiding the list first keeps the wait from accepting a list left over from earlier text.
		list.setVisibility(View.GONE);
		type(activity, text);
		// The list must be visible with every item laid out as a child. The tall screen configured
		// on the class makes that possible.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == list.getAdapter().getItemCount());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
		}
		return titles;
	}


	private List<String> history()
	{
		List<String> history = new ArrayList<>();
		// Entries are read from index 0 up to the count, oldest first and newest last.
		for (int i = 0; i < mPrefs.getSavedSearchesCount(); i++) {
			history.add(mPrefs.getSavedSearch(i));
		}
		return history;
	}


	/** Runs the main looper until the condition holds (background work ends on its own thread). */
	private static void waitFor(BooleanSupplier condition)
	{
		// Fails after ten seconds. Sleeping 10 ms between idles gives the other thread time to
		// finish and post its result.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}


	/** An installed activity of another app (the host's part) that answers filter. */
	private ComponentName install(String packageName, String label, IntentFilter filter)
	{
		ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		// The component is named packageName + ".Main". Setting the label makes it the title the
		// app appears under in suggestions.
		ActivityInfo info = packages.addActivityIfNotPresent(component);
		info.nonLocalizedLabel = label;
		packages.addOrUpdateActivity(info);
		// Implicit starts match only filters with the DEFAULT category. The caller's filter is
		// changed in place.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(component, filter);
		return component;
	}


	private static IntentFilter viewFilter(String scheme)
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme(scheme);
		return filter;
	}


	private static IntentFilter launcherFilter()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		return filter;
	}
}
