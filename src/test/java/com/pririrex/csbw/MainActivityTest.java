/*
 * Tests MainActivity under Robolectric by starting it with different launch intents and stored
 * preferences, then checking what it shows, which activities it starts, what it saves in
 * PrefManager and which ad requests it makes. A shadow of the ads library's base ad view records
 * every AdRequest in a static list, so a test can read the "npa" extra of the last request after a
 * consent choice. Before each test, setUp empties that list and resets consent to UNKNOWN. The
 * start helper drains the main looper after setup, so work posted during start-up has run before a
 * test looks for fragments such as the rate dialog or the GDPR dialog.
 */
package com.pririrex.csbw;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.michaelflisar.gdprdialog.GDPRConsentDialog;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.dialogs.ConfirmationDialog;
import com.pririrex.csbw.providers.SearchBarWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Registering the shadow on the class applies it to every test here, so each AdView the activity
 * loads passes through RecordingAdView.loadAd.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingAdView.class)
public class MainActivityTest
{
	/**
	 * Records each request the app hands to an AdView, then lets the ads library load it (which
	 * loads nothing here). The library keeps no request a test could read back.
	 */
	@Implements(className = "com.google.android.gms.ads.BaseAdView", isInAndroidSdk = false)
	public static class RecordingAdView
		extends ShadowViewGroup
	{
		/**
		 * The list is static and shared across tests, so setUp must clear it. Entries are kept in
		 * the order loadAd was called, and lastNpa reads the last one.
		 */
		static final List<AdRequest> requests = new ArrayList<>();
		
		/**
		 * Robolectric injects the AdView being shadowed here, so loadAd can call through to that
		 * view's own implementation.
		 */
		@RealObject
		private ViewGroup mAdView;
		
		@Implementation
		protected void loadAd(AdRequest request)
		{
			requests.add(request);
			// A plain mAdView.loadAd(request) would enter this shadow again and recurse without
			// end. The @Direct reflector call runs the library's own method instead.
			reflector(AdViewReflector.class, mAdView).loadAd(request);
		}
		
		/**
		 * Binds by class name to the same class the shadow targets, so the reflector reaches the
		 * real loadAd.
		 */
		@ForType(className = "com.google.android.gms.ads.BaseAdView")
		interface AdViewReflector
		{
			@Direct
			void loadAd(AdRequest request);
		}
		
		/** The "npa" extra of the last request: "1" asks for non-personalized ads. */
		static String lastNpa()
		{
			// Throws IndexOutOfBoundsException when nothing has been recorded. A request without
			// AdMobAdapter extras yields null, which the tests read as a personalized request.
			Bundle extras = requests.get(requests.size() - 1).getNetworkExtrasBundle(AdMobAdapter.class);
			return extras == null ? null : extras.getString("npa");
		}
	}
	
	
	@Before
	public void setUp()
	{
		// Without this, lastNpa could return a request left over from an earlier test, because the
		// list outlives each test.
		RecordingAdView.requests.clear();
		// The consent stand-in keeps its status in a process-wide instance.
		ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.UNKNOWN);
	}
	
	
	@Test
	public void applicationStartsAndMainScreenShowsItsButtons()
	{
		// Confirms that the manifest's application class is the one running and that the
		// PrefManager singleton exists before any activity starts.
		assertTrue(RuntimeEnvironment.getApplication() instanceof CsbwApplication);
		assertNotNull(PrefManager.getInstance());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] {R.id.appearance, R.id.settings, R.id.getPro, R.id.btnMore}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(activity.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
	}
	
	
	@Test
	public void buttonsAndToolbarIconOpenTheirScreensAndBannersOpenStorePages()
	{
		MainActivity activity = start();
		activity.findViewById(R.id.appearance).performClick();
		assertStarted(activity, AppearanceActivity.class);
		activity.findViewById(R.id.settings).performClick();
		assertStarted(activity, SettingsActivity.class);
		// The toolbar's navigation icon leads to the same SettingsActivity as the settings button.
		navigationButton(activity.findViewById(R.id.toolbar)).performClick();
		assertStarted(activity, SettingsActivity.class);
		
		int[] banners = {R.id.ivBanner1, R.id.ivBanner2, R.id.ivBanner3, R.id.ivBanner4, R.id.ivBanner5,
			R.id.ivBanner6, R.id.ivBanner7, R.id.ivBanner8, R.id.ivBanner9, R.id.ivBanner10};
		List<String> pages = new ArrayList<>();
		// All ten banners must open distinct store pages. The pages list fails the test on the
		// first repeated URL.
		for (int banner : banners) {
			activity.findViewById(banner).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertTrue(intent.getDataString(), intent.getDataString().startsWith("market://details?id=com.pririrex."));
			assertFalse(pages.contains(intent.getDataString()));
			pages.add(intent.getDataString());
		}
		activity.findViewById(R.id.btnMore).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://dev?id="));
	}
	
	
	@Test
	public void withoutAStoreAppABannerOpensTheStoreWebPage()
	{
		MainActivity activity = start();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.addActivityIfNotPresent(new ComponentName("org.example.browser", "Browser"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.addIntentFilterForActivity(new ComponentName("org.example.browser", "Browser"), web);
		activity.findViewById(R.id.ivBanner1).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.pririrex.radpack",
			shadowOf(activity).getNextStartedActivity().getDataString());
	}
	
	
	@Test
	public void updateWidgetsExtraRefreshesWidgetsShowsToastAndCloses()
	{
		// Creates one widget of the search bar provider and returns its id, which the update
		// broadcast must carry back.
		int[] widgetIds = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
			.createWidgets(SearchBarWidgetProvider.class, R.layout.widget_search_bar, 1);
		// Drops broadcasts sent while the widget was created, so get(0) below is the activity's
		// update broadcast.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		PrefManager.getInstance().setRatePopupCounter(1);
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
			.putExtra(MainActivity.UPDATE_WIDGETS, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper();
		
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(widgetIds, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		assertEquals(activity.getString(R.string.widgets_updated), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// No rate popup and no consent check.
		assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
		assertEquals(1, PrefManager.getInstance().getRatePopupCounter());
		// A normal free start sets this to true (see the consent test), so false here means the
		// consent check never ran.
		assertFalse(PrefManager.getInstance().getUnderEEA());
	}
	
	
	@Test
	public void ratePopupAtZeroAsksAndYesOpensTheStorePageForGood()
	{
		// Starting from 1, the decrement on this start is expected to bring up ConfirmationDialog.
		PrefManager.getInstance().setRatePopupCounter(1);
		MainActivity activity = start();
		ConfirmationDialog dialog = fragment(activity, ConfirmationDialog.class);
		assertNotNull(dialog);
		dialog.getDialog().findViewById(R.id.btnOk).performClick();
		assertEquals("market://details?id=com.pririrex.csbw", shadowOf(activity).getNextStartedActivity().getDataString());
		// -1 marks the question as answered. The later start shows no dialog.
		assertEquals(-1, PrefManager.getInstance().getRatePopupCounter());
		assertNull(fragment(start(), ConfirmationDialog.class));
	}
	
	
	@Test
	public void rateCounterDropsOnFreshStartsOnlyAndNotNowOrNeverAnswerTheDialog()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The first start of a fresh install counts down once, leaving 19.
		assertEquals(19, PrefManager.getInstance().getRatePopupCounter());
		assertNull(fragment(controller.get(), ConfirmationDialog.class));
		// Recreating the activity, as on a configuration change, must not count down again, so the
		// counter stays 19.
		controller.recreate();
		assertEquals(19, PrefManager.getInstance().getRatePopupCounter());
		
		PrefManager.getInstance().setRatePopupCounter(1);
		// "Not now" (btnNeutral) resets the countdown to 20.
		fragment(start(), ConfirmationDialog.class).getDialog().findViewById(R.id.btnNeutral).performClick();
		assertEquals(20, PrefManager.getInstance().getRatePopupCounter());
		
		PrefManager.getInstance().setRatePopupCounter(0);
		// Starting from 0, the dialog still shows. "Never" (btnCancel) then stores -1, and the
		// next start neither asks again nor changes -1.
		fragment(start(), ConfirmationDialog.class).getDialog().findViewById(R.id.btnCancel).performClick();
		assertEquals(-1, PrefManager.getInstance().getRatePopupCounter());
		assertNull(fragment(start(), ConfirmationDialog.class));
		assertEquals(-1, PrefManager.getInstance().getRatePopupCounter());
	}
	
	
	@Test
	public void getProAndProBannerStartThePurchaseWhichFailsWithTheErrorToast()
	{
		MainActivity activity = start();
		// Both entry points are checked in turn. Resetting the toast shadow first makes the latest
		// toast belong to this click.
		for (int id : new int[] {R.id.getPro, R.id.ivBannerPro}) {
			ShadowToast.reset();
			activity.findViewById(id).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(activity.getString(R.string.iab_exception), ShadowToast.getTextOfLatestToast());
		}
		// The failed purchase must not unlock pro.
		assertFalse(PrefManager.getInstance().isPro());
	}
	
	
	@Test
	public void proUserSeesNoProButtonsNoAdAndNoConsentDialog()
	{
		// With pro set before start, the activity hides both pro entries, adds no ad view, records
		// no ad request and never shows the consent dialog.
		PrefManager.getInstance().setPro(true);
		MainActivity activity = start();
		assertEquals(View.GONE, activity.findViewById(R.id.getPro).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ivBannerPro).getVisibility());
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adPlaceholder)).getChildCount());
		assertTrue(RecordingAdView.requests.isEmpty());
		assertNull(fragment(activity, GDPRConsentDialog.class));
	}
	
	
	@Test
	public void freeUserGetsANonPersonalizedBannerUntilConsentIsGivenInTheDialog()
	{
		MainActivity activity = start();
		ViewGroup placeholder = activity.findViewById(R.id.adPlaceholder);
		// Before any consent answer, the banner is in place and its request asks for
		// non-personalized ads ("1").
		assertTrue(placeholder.getChildAt(0) instanceof AdView);
		assertEquals("1", RecordingAdView.lastNpa());
		assertTrue(PrefManager.getInstance().getUnderEEA());
		
		chooseInGdprDialog(activity, DialogInterface.BUTTON_POSITIVE);
		assertTrue(PrefManager.getInstance().getConsentPersonalized());
		assertNull(RecordingAdView.lastNpa());
		// After consent, a request without npa is recorded, yet the placeholder still holds one
		// view, so the banner is not added a second time.
		assertEquals(1, placeholder.getChildCount());
		
		// The stored status is reported back on the next start: no dialog, personalized request.
		RecordingAdView.requests.clear();
		MainActivity next = start();
		assertNull(fragment(next, GDPRConsentDialog.class));
		assertNull(RecordingAdView.lastNpa());
	}
	
	
	@Test
	public void nonPersonalizedChoiceKeepsTheRequestNonPersonalizedAndIsNotAskedAgain()
	{
		// The negative button stores a non-personalized choice. Both this request and the one on
		// the next start keep npa "1", with no dialog.
		chooseInGdprDialog(start(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(PrefManager.getInstance().getConsentPersonalized());
		assertEquals("1", RecordingAdView.lastNpa());
		
		MainActivity next = start();
		assertNull(fragment(next, GDPRConsentDialog.class));
		assertEquals("1", RecordingAdView.lastNpa());
	}
	
	
	/**
	 * setup() runs create, start, resume and visible. Idling afterwards runs what those steps
	 * posted to the main looper.
	 */
	static MainActivity start()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}
	
	
	/**
	 * Returns the first fragment that is an instance of type, subclasses included, or null when
	 * there is none.
	 */
	static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type)
	{
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) return type.cast(fragment);
		}
		return null;
	}
	
	
	/**
	 * button is one of the DialogInterface.BUTTON_* constants. Idling afterwards lets the choice
	 * take effect, including the ad reload, before the caller asserts.
	 */
	static void chooseInGdprDialog(FragmentActivity activity, int button)
	{
		DialogFragment dialog = fragment(activity, GDPRConsentDialog.class);
		assertNotNull("GDPR dialog", dialog);
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
	
	
	/**
	 * getNextStartedActivity removes the intent from the shadow's queue, so calls must follow the
	 * order in which the activity started things.
	 */
	private static void assertStarted(Activity activity, Class<? extends Activity> expected)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}
	
	
	/**
	 * Takes the first ImageButton child of the toolbar as its navigation button, and fails the
	 * test when there is none.
	 */
	private static View navigationButton(Toolbar toolbar)
	{
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (child instanceof android.widget.ImageButton) return child;
		}
		throw new AssertionError("no navigation button");
	}
}
