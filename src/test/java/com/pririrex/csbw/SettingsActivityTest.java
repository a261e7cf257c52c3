/*
 * Robolectric tests drive SettingsActivity through its preference list. Each test starts the
 * screen, finds a row by preference key and taps it. It then checks the broadcasts, toasts,
 * started intents, dialogs and PrefManager values that result. The tests share the PrefManager
 * singleton, the static request list of the recording ad view and the consent status, and setUp
 * resets the last two. Every helper idles the main looper after acting, so work the activity posts
 * has finished before the next assertion.
 */
package com.pririrex.csbw;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.michaelflisar.gdprdialog.GDPRConsentDialog;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.providers.SearchBarWidgetProvider;
import com.pririrex.csbw.workers.WeatherUpdateWorker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow replaces the ad view with MainActivityTest.RecordingAdView, so ad loads can be read
 * back through its requests list and lastNpa.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingAdView.class)
public class SettingsActivityTest
{
	/**
	 * Gives each test a fresh directory that is deleted afterwards; registerDocumentsProvider
	 * builds the fake data folder inside it.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	
	
	@Before
	public void setUp()
	{
		// The recorded request list is static, so requests left by an earlier test would otherwise
		// reach this one's assertions.
		MainActivityTest.RecordingAdView.requests.clear();
		// UNKNOWN means no consent choice has been made yet, which is where the consent tests need
		// to start.
		ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.UNKNOWN);
	}
	
	
	@Test
	public void clearCacheFromTheMainScreensSettingsRedrawsWidgetsAndGreysOut()
	{
		// Creates two widgets first, so the id array in the update broadcast can be compared with
		// them.
		int[] widgetIds = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
			.createWidgets(SearchBarWidgetProvider.class, R.layout.widget_search_bar, 2);
		MainActivity main = MainActivityTest.start();
		main.findViewById(R.id.settings).performClick();
		SettingsActivity activity = start(shadowOf(main).getNextStartedActivity());
		// Drops broadcasts sent while the screens started, so index 0 below is the one caused by
		// clearing the cache.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		
		click(activity, "clear_cache");
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(widgetIds, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		// After clearing, the preference is disabled so it cannot be used twice.
		assertFalse(preference(activity, "clear_cache").isEnabled());
	}
	
	
	@Test
	public void clearDataAsksForTheFolderFirstThenErasesItAndTheSearchHistory() throws Exception
	{
		// Files with .thm and .DRI extensions go in the data folder so there is content to erase.
		File root = registerDocumentsProvider();
		assertTrue(new File(root, "one.thm").createNewFile());
		assertTrue(new File(root, "two.DRI").createNewFile());
		PrefManager.getInstance().setSavedSearch(0, "weather");
		PrefManager.getInstance().setSavedSearchesCount(1);
		// No data folder is stored yet, so the click must ask for one before it can erase
		// anything.
		SettingsActivity activity = start(null);
		
		click(activity, "clear_data");
		assertEquals(activity.getString(R.string.choose_users_data_directory), ShadowToast.getTextOfLatestToast());
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = TestHost.tree("data");
		// Once the tree is granted, the activity stores its URI and erases the folder along with
		// the saved searches.
		answerPicker(activity, picker, tree);
		// The folder itself is gone, not just the files inside it.
		assertFalse(root.exists());
		assertEquals(0, PrefManager.getInstance().getSavedSearchesCount());
		assertEquals(tree.toString(), PrefManager.getInstance().getUsersDataDirectory());
		assertFalse(preference(activity, "clear_data").isEnabled());
		
		// With the folder granted, clearing erases at once.
		assertTrue(root.mkdir());
		assertTrue(new File(root, "three.thm").createNewFile());
		PrefManager.getInstance().setSavedSearchesCount(1);
		SettingsActivity again = start(null);
		click(again, "clear_data");
		assertNull(shadowOf(again).getNextStartedActivityForResult());
		assertFalse(root.exists());
		assertEquals(0, PrefManager.getInstance().getSavedSearchesCount());
	}
	
	
	@Test
	public void menuChangeDataFolderStoresTheChosenFolderWithoutErasingIt() throws Exception
	{
		File root = registerDocumentsProvider();
		assertTrue(new File(root, "kept.thm").createNewFile());
		SettingsActivity activity = start(null);
		
		shadowOf(activity).clickMenuItem(R.id.action_change_users_data_directory);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled picker only shows the permission toast and leaves the stored folder null.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.needs_save_load_theme_permissions), ShadowToast.getTextOfLatestToast());
		assertNull(PrefManager.getInstance().getUsersDataDirectory());
		
		shadowOf(activity).clickMenuItem(R.id.action_change_users_data_directory);
		picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = TestHost.tree("data");
		answerPicker(activity, picker, tree);
		assertEquals(tree.toString(), PrefManager.getInstance().getUsersDataDirectory());
		assertTrue(activity.isUsersDataDirectoryAvailable());
		// Unlike clear_data, choosing the folder from the menu leaves its files in place.
		assertTrue(new File(root, "kept.thm").exists());
	}
	
	
	@Test
	public void versionShowsTheAppVersionAndSupportOpensAMailAppOrTellsThereIsNone() throws Exception
	{
		SettingsActivity activity = start(null);
		// The summary must match the version name from the package manager, not a fixed string.
		String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertNotNull(versionName);
		assertEquals(versionName, preference(activity, "version").getSummary());
		
		// With activity checks on, starting an intent that no activity resolves fails, so the
		// first support tap takes the no-email-client path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(activity, "support");
		assertEquals(activity.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
		
		ComponentName mailApp = new ComponentName("org.example.mail", "Compose");
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addCategory(Intent.CATEGORY_DEFAULT);
		mailto.addDataScheme("mailto");
		// Registers an activity with an ACTION_SENDTO mailto filter, so the second tap resolves
		// and the mail intent is started.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
		click(activity, "support");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The intent's data is the support_email resource itself, so that resource holds the whole
		// mailto URI.
		assertEquals(activity.getString(R.string.support_email), mail.getDataString());
		assertTrue(mail.getDataString().startsWith("mailto:"));
	}
	
	
	@Test
	public void languageChoiceIsStoredAndEveryScreenTheWidgetAndTheWorkerRunInIt()
	{
		// A controller is kept for the main screen so it can later be paused, stopped and
		// restarted as the system would do.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.settings).performClick();
		ActivityController<SettingsActivity> settings =
			Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		// The main screen is stopped, as it is while settings covers it, so the language change
		// reaches it only on restart.
		main.pause().stop();
		ShadowLooper.idleMainLooper();
		click(settings.get(), "language");
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String[] entries = new String[choices.getAdapter().getCount()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = choices.getAdapter().getItem(i).toString();
		}
		// The list has exactly these three entries in this order, so position 2 is German and
		// position 0 is the system default.
		assertEquals(Arrays.asList("System default", "English", "Deutsch"), Arrays.asList(entries));
		
		SettingsActivity before = settings.get();
		choose(choices, 2);
		assertEquals("de", PrefManager.getInstance().getLanguage());
		// Choosing a language recreates the settings screen; settings.get() now returns the new
		// instance.
		assertTrue(before.isDestroyed());
		assertEquals(german(R.string.pref_language), preference(settings.get(), "language").getTitle());
		// Back on the main screen, it is rebuilt in the new language.
		MainActivity mainBefore = main.get();
		// Restarting the stopped main screen after the change makes it rebuild, which destroys the
		// old instance.
		main.restart().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(mainBefore.isDestroyed());
		assertEquals(german(R.string.app_title), main.get().getSupportActionBar().getTitle());
		
		// A widget drawn or a worker created in a fresh process takes the language too (the bar's
		// dates use the default locale).
		Locale.setDefault(Locale.US);
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
			.createWidgets(SearchBarWidgetProvider.class, R.layout.widget_search_bar, 1);
		assertEquals("de", Locale.getDefault().getLanguage());
		// Parameters are built by hand with empty input, no tags, attempt count 0 and an inline
		// executor, so the default factory can create the worker outside WorkManager.
		WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
			new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
		ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
			RuntimeEnvironment.getApplication(), WeatherUpdateWorker.class.getName(), parameters);
		assertEquals(german(R.string.app_title), worker.getApplicationContext().getString(R.string.app_title));
		
		click(settings.get(), "language");
		choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
		// The system default is stored as an empty string, and the title goes back to the English
		// text.
		assertEquals("", PrefManager.getInstance().getLanguage());
		assertEquals("Language", preference(settings.get(), "language").getTitle());
	}
	
	
	@Test
	public void upgradeShowsTheBillingErrorForAFreeUserAndUpgradedForAPro()
	{
		SettingsActivity activity = start(null);
		assertEquals(activity.getString(R.string.upgrade_to_pro), preference(activity, "upgrade_to_pro").getTitle());
		click(activity, "upgrade_to_pro");
		ShadowLooper.idleMainLooper();
		// The billing flow ends in the iab_exception toast, and the user stays on the free
		// version.
		assertEquals(activity.getString(R.string.iab_exception), ShadowToast.getTextOfLatestToast());
		assertFalse(PrefManager.getInstance().isPro());
		
		PrefManager.getInstance().setPro(true);
		// Marking the user as inside the EEA shows that change_consent is hidden because the user
		// is pro, not because of location.
		PrefManager.getInstance().setUnderEEA(true);
		MainActivityTest.RecordingAdView.requests.clear();
		SettingsActivity pro = start(null);
		assertEquals(pro.getString(R.string.upgraded_to_pro), preference(pro, "upgrade_to_pro").getTitle());
		assertFalse(preference(pro, "upgrade_to_pro").isEnabled());
		assertNull(preference(pro, "change_consent"));
		// A pro user gets no ad view in the placeholder and sends no ad request.
		assertEquals(0, ((ViewGroup) pro.findViewById(R.id.adPlaceholder)).getChildCount());
		assertTrue(MainActivityTest.RecordingAdView.requests.isEmpty());
	}
	
	
	@Test
	public void changeConsentIsOfferedToAFreeUserInTheEeaAndOpensTheGdprDialog()
	{
		// Before any consent choice there is no change_consent row.
		assertNull(preference(start(null), "change_consent"));
		
		// The main screen's consent check finds the user in the EEA (or unknown); the first
		// choice is non-personalized.
		MainActivityTest.chooseInGdprDialog(MainActivityTest.start(), AlertDialog.BUTTON_NEGATIVE);
		MainActivityTest.RecordingAdView.requests.clear();
		SettingsActivity activity = start(null);
		// An npa value of "1" on the ad request marks it non-personalized, matching the negative
		// button chosen above.
		assertEquals("1", MainActivityTest.RecordingAdView.lastNpa());
		click(activity, "change_consent");
		ShadowLooper.idleMainLooper();
		assertNotNull(MainActivityTest.fragment(activity, GDPRConsentDialog.class));
		// Choosing the positive button in the dialog opened from settings stores personalized
		// consent, and the reloaded ad request carries no npa value.
		MainActivityTest.chooseInGdprDialog(activity, AlertDialog.BUTTON_POSITIVE);
		assertTrue(PrefManager.getInstance().getConsentPersonalized());
		assertNull(MainActivityTest.RecordingAdView.lastNpa());
	}
	
	
	private static SettingsActivity start(Intent intent)
	{
		// A null intent is accepted; setup runs the activity through create, start and resume, and
		// idling then runs work it posted.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}
	
	
	private File registerDocumentsProvider() throws Exception
	{
		// The data folder is made under the temp root, and the provider is registered over the
		// whole root, so tree("data") in the tests points at this folder.
		File root = mTemp.newFolder("data");
		TestHost.registerFolderProvider(mTemp.getRoot());
		return root;
	}
	
	
	private static void answerPicker(Activity activity, Intent picker, Uri tree)
	{
		// The result carries read, write and persistable grant flags, as a real tree picker's
		// does, so the activity can keep access to the folder.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		ShadowLooper.idleMainLooper();
	}
	
	
	private static Preference preference(Activity activity, String key)
	{
		// Searches the rows linearly by key and returns null when no row has it; tests use null to
		// check that a preference is hidden.
		ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) return (Preference) item;
		}
		return null;
	}
	
	
	/** Taps the preference's row in the settings list. */
	private static void click(Activity activity, String key)
	{
		ListView list = activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity against the preference found for the key, so a missing
			// or hidden key reaches the AssertionError below.
			if (adapter.getItem(i) == preference(activity, key)) {
				// Clicks through the ListView with a freshly built row view, so the list's own
				// item-click handling runs as it would for a tap.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}
	
	
	private static void choose(ListView choices, int position)
	{
		// Uses the position as the item id, then idles so the dialog's dismissal and any
		// recreation it triggers have finished.
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
		ShadowLooper.idleMainLooper();
	}
	
	
	private static String german(int resId)
	{
		// Copies the app's current configuration and sets German, so expected texts come from the
		// German resources whatever locale the app is in now.
		Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		configuration.setLocale(Locale.GERMAN);
		return RuntimeEnvironment.getApplication().createConfigurationContext(configuration).getString(resId);
	}
}
