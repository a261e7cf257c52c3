package com.pririrex.csbw;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingAdView.class)
public class SettingsActivityTest
{
	private static final String AUTHORITY = "com.pririrex.csbw.test.documents";
	
	/** The host's document provider: one tree over a temp folder, its files as children. */
	public static class FolderDocumentsProvider
		extends DocumentsProvider
	{
		static File sRoot;
		
		@Override
		public boolean onCreate()
		{
			return true;
		}
		
		@Override
		public Cursor queryRoots(String[] projection)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS});
			cursor.addRow(new Object[] {"root", "root", Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_SUPPORTS_CREATE});
			return cursor;
		}
		
		@Override
		public Cursor queryDocument(String documentId, String[] projection)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			addRow(cursor, documentId);
			return cursor;
		}
		
		@Override
		public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String name : file(parentDocumentId).list()) {
				addRow(cursor, "root/" + name);
			}
			return cursor;
		}
		
		@Override
		public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
			throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
		}
		
		@Override
		public void deleteDocument(String documentId) throws FileNotFoundException
		{
			if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
		}
		
		@Override
		public boolean isChildDocument(String parentDocumentId, String documentId)
		{
			return documentId.startsWith(parentDocumentId + "/");
		}
		
		private static File file(String documentId)
		{
			return documentId.equals("root") ? sRoot : new File(sRoot, documentId.substring("root/".length()));
		}
		
		private static void addRow(MatrixCursor cursor, String documentId)
		{
			File file = file(documentId);
			cursor.newRow()
				.add(Document.COLUMN_DOCUMENT_ID, documentId)
				.add(Document.COLUMN_DISPLAY_NAME, file.getName())
				.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
				.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
					| (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
				.add(Document.COLUMN_SIZE, file.length())
				.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
		}
	}
	
	/**
	 * Robolectric's ContentResolver queries a provider with the pre-O query form, which
	 * DocumentsProvider refuses; this passes each call on in the form it takes.
	 */
	public static class ResolverBridge
		extends ContentProvider
	{
		private final DocumentsProvider mProvider;
		
		ResolverBridge(DocumentsProvider provider)
		{
			mProvider = provider;
		}
		
		@Override
		public boolean onCreate()
		{
			return true;
		}
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return mProvider.query(uri, projection, (Bundle) null, null);
		}
		
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			return mProvider.call(method, arg, extras);
		}
		
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return mProvider.openFile(uri, mode);
		}
		
		@Override
		public String getType(Uri uri)
		{
			return mProvider.getType(uri);
		}
		
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			throw new UnsupportedOperationException();
		}
	}
	
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	
	
	@Before
	public void setUp()
	{
		MainActivityTest.RecordingAdView.requests.clear();
		ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.UNKNOWN);
	}
	
	
	@Test
	public void clearCacheFromTheMainScreensSettingsRedrawsWidgetsAndGreysOut()
	{
		int[] widgetIds = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
			.createWidgets(SearchBarWidgetProvider.class, R.layout.widget_search_bar, 2);
		MainActivity main = MainActivityTest.start();
		main.findViewById(R.id.settings).performClick();
		SettingsActivity activity = start(shadowOf(main).getNextStartedActivity());
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		
		click(activity, "clear_cache");
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(widgetIds, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		assertFalse(preference(activity, "clear_cache").isEnabled());
	}
	
	
	@Test
	public void clearDataAsksForTheFolderFirstThenErasesItAndTheSearchHistory() throws Exception
	{
		File root = registerDocumentsProvider();
		assertTrue(new File(root, "one.thm").createNewFile());
		assertTrue(new File(root, "two.DRI").createNewFile());
		PrefManager.getInstance().setSavedSearch(0, "weather");
		PrefManager.getInstance().setSavedSearchesCount(1);
		SettingsActivity activity = start(null);
		
		click(activity, "clear_data");
		assertEquals(activity.getString(R.string.choose_users_data_directory), ShadowToast.getTextOfLatestToast());
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
		answerPicker(activity, picker, tree);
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
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.needs_save_load_theme_permissions), ShadowToast.getTextOfLatestToast());
		assertNull(PrefManager.getInstance().getUsersDataDirectory());
		
		shadowOf(activity).clickMenuItem(R.id.action_change_users_data_directory);
		picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
		answerPicker(activity, picker, tree);
		assertEquals(tree.toString(), PrefManager.getInstance().getUsersDataDirectory());
		assertTrue(activity.isUsersDataDirectoryAvailable());
		assertTrue(new File(root, "kept.thm").exists());
	}
	
	
	@Test
	public void versionShowsTheAppVersionAndSupportOpensAMailAppOrTellsThereIsNone() throws Exception
	{
		SettingsActivity activity = start(null);
		String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertNotNull(versionName);
		assertEquals(versionName, preference(activity, "version").getSummary());
		
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(activity, "support");
		assertEquals(activity.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
		
		ComponentName mailApp = new ComponentName("org.example.mail", "Compose");
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addCategory(Intent.CATEGORY_DEFAULT);
		mailto.addDataScheme("mailto");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
		click(activity, "support");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(activity.getString(R.string.support_email), mail.getDataString());
		assertTrue(mail.getDataString().startsWith("mailto:"));
	}
	
	
	@Test
	public void languageChoiceIsStoredAndEveryScreenTheWidgetAndTheWorkerRunInIt()
	{
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.settings).performClick();
		ActivityController<SettingsActivity> settings =
			Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		main.pause().stop();
		ShadowLooper.idleMainLooper();
		click(settings.get(), "language");
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String[] entries = new String[choices.getAdapter().getCount()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = choices.getAdapter().getItem(i).toString();
		}
		assertEquals(Arrays.asList("System default", "English", "Deutsch"), Arrays.asList(entries));
		
		SettingsActivity before = settings.get();
		choose(choices, 2);
		assertEquals("de", PrefManager.getInstance().getLanguage());
		assertTrue(before.isDestroyed());
		assertEquals(german(R.string.pref_language), preference(settings.get(), "language").getTitle());
		// Back on the main screen, it is rebuilt in the new language.
		MainActivity mainBefore = main.get();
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
		WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
			new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
		ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
			RuntimeEnvironment.getApplication(), WeatherUpdateWorker.class.getName(), parameters);
		assertEquals(german(R.string.app_title), worker.getApplicationContext().getString(R.string.app_title));
		
		click(settings.get(), "language");
		choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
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
		assertEquals(activity.getString(R.string.iab_exception), ShadowToast.getTextOfLatestToast());
		assertFalse(PrefManager.getInstance().isPro());
		
		PrefManager.getInstance().setPro(true);
		PrefManager.getInstance().setUnderEEA(true);
		MainActivityTest.RecordingAdView.requests.clear();
		SettingsActivity pro = start(null);
		assertEquals(pro.getString(R.string.upgraded_to_pro), preference(pro, "upgrade_to_pro").getTitle());
		assertFalse(preference(pro, "upgrade_to_pro").isEnabled());
		assertNull(preference(pro, "change_consent"));
		assertEquals(0, ((ViewGroup) pro.findViewById(R.id.adPlaceholder)).getChildCount());
		assertTrue(MainActivityTest.RecordingAdView.requests.isEmpty());
	}
	
	
	@Test
	public void changeConsentIsOfferedToAFreeUserInTheEeaAndOpensTheGdprDialog()
	{
		assertNull(preference(start(null), "change_consent"));
		
		// The main screen's consent check finds the user in the EEA (or unknown); the first
		// choice is non-personalized.
		MainActivityTest.chooseInGdprDialog(MainActivityTest.start(), AlertDialog.BUTTON_NEGATIVE);
		MainActivityTest.RecordingAdView.requests.clear();
		SettingsActivity activity = start(null);
		assertEquals("1", MainActivityTest.RecordingAdView.lastNpa());
		click(activity, "change_consent");
		ShadowLooper.idleMainLooper();
		assertNotNull(MainActivityTest.fragment(activity, GDPRConsentDialog.class));
		MainActivityTest.chooseInGdprDialog(activity, AlertDialog.BUTTON_POSITIVE);
		assertTrue(PrefManager.getInstance().getConsentPersonalized());
		assertNull(MainActivityTest.RecordingAdView.lastNpa());
	}
	
	
	private static SettingsActivity start(Intent intent)
	{
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}
	
	
	private File registerDocumentsProvider() throws Exception
	{
		FolderDocumentsProvider.sRoot = mTemp.newFolder("data");
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		DocumentsProvider provider = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
		ResolverBridge bridge = new ResolverBridge(provider);
		bridge.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(AUTHORITY, bridge);
		return FolderDocumentsProvider.sRoot;
	}
	
	
	private static void answerPicker(Activity activity, Intent picker, Uri tree)
	{
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		ShadowLooper.idleMainLooper();
	}
	
	
	private static Preference preference(Activity activity, String key)
	{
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
			if (adapter.getItem(i) == preference(activity, key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}
	
	
	private static void choose(ListView choices, int position)
	{
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
		ShadowLooper.idleMainLooper();
	}
	
	
	private static String german(int resId)
	{
		Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		configuration.setLocale(Locale.GERMAN);
		return RuntimeEnvironment.getApplication().createConfigurationContext(configuration).getString(resId);
	}
}
