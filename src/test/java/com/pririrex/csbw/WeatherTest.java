/*
 * Drives the weather feature end to end in Robolectric: the widget editor, boot and widget-update
 * broadcasts start a WorkManager updater that fetches from a stub weather service, and the results
 * are read back from PrefManager, WorkManager's unique-work infos and the rendered widget bitmap.
 * The PrefManager singleton holds the state the tests share with the app (widget style, weather
 * mode and city, cached weather JSON and its timestamps). The worker runs on background threads,
 * so every check goes through await, which alternately idles the main looper and sleeps until a
 * condition holds. setUp must enable the network location provider, mark the network validated and
 * install a fresh WorkManager before any test enqueues work.
 */
package com.pririrex.csbw;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pririrex.csbw.classes.BackOutShadIconsBarStyle;
import com.pririrex.csbw.classes.BackOutShadSidedBitmap;
import com.pririrex.csbw.classes.BarType;
import com.pririrex.csbw.classes.Permissions;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.WeatherMode;
import com.pririrex.csbw.classes.WeatherTempType;
import com.pririrex.csbw.dialogs.CityDialog;
import com.pririrex.csbw.fragments.EditWidgetFragment;
import com.pririrex.csbw.helpers.CitiesDatabaseHelper;
import com.pririrex.csbw.providers.SearchBarWidgetProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubservices.StubServer;
import stubservices.WeatherService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest
{
	/**
	 * The ids equal the numeric "id" values the tests read from the stored weather JSON.
	 */
	private static final TitleAndId VIENNA = new TitleAndId("2761369", "Vienna (AT)");
	private static final TitleAndId GRAZ = new TitleAndId("2778067", "Graz (AT)");
	/**
	 * Unique work names the tests query; the assertions hold only if the app enqueues its one-off
	 * and hourly runs under exactly these names.
	 */
	private static final String IMMEDIATE = "weather_update_immediate_work";
	private static final String PERIODIC = "weather_update_periodic_work";
	/**
	 * One hour in milliseconds, used to back-date fixes and timestamps.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	private Application mApplication;
	private ShadowLocationManager mLocations;


	@Before
	public void setUp() throws Exception
	{
		mApplication = RuntimeEnvironment.getApplication();
		mLocations = shadowOf(mApplication.getSystemService(LocationManager.class));
		// Network location is on, as on most phones (Robolectric starts with only gps and passive on).
		mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The device is on a validated network, which WorkManager's CONNECTED constraint asks for here.
		ConnectivityManager connectivity = mApplication.getSystemService(ConnectivityManager.class);
		// Without VALIDATED the CONNECTED constraint would keep the updater from running.
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
		// Must come before anything that enqueues work, since each test needs its own WorkManager
		// instance.
		TestHost.startWorkManager(mApplication);
		StubServer.serve(WeatherService.PATH, new WeatherService());
	}


	@Test
	public void cityChosenInTheWidgetEditorIsFetchedAndShownOnTheNexusBar() throws Exception
	{
		// Weather starts off, so the mode and city that get fetched come only from what the editor
		// stores on Apply.
		setWidgetWeather(WeatherMode.OFF, null);
		int widget = placeWidget();
		AppearanceActivity activity = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
		CityDialog dialog = openCityDialog(activity);
		// "Vien" narrows the list so that its first row is Vienna, which the click below picks.
		RecyclerView list = search(dialog, "Vien");
		list.getChildAt(0).performClick();
		shadowMainLooper().idle();
		// Apply stores the chosen style; the worker assertions below show it also starts the
		// updater.
		editor(activity).getView().findViewById(R.id.btnApply).performClick();

		assertEquals(WorkInfo.State.SUCCEEDED, awaitUpdater());
		JSONObject weather = new JSONObject(PrefManager.getInstance().getWeatherData());
		assertEquals(2761369, weather.getInt("id"));
		assertTrue(System.currentTimeMillis() - PrefManager.getInstance().getWeatherDataUpdated() < 60000);
		assertEquals(WorkInfo.State.ENQUEUED, works(PERIODIC).get(0).getState());
		// The service returns Kelvin; e.g. 280.4 K minus 273.15 is 7.25, rounded to 7, giving
		// "7°C".
		long celsius = Math.round(weather.getJSONObject("main").getDouble("temp") - 273.15);
		assertEquals(celsius + "°C", new BackOutShadSidedBitmap(mApplication, PrefManager.getInstance().getWidgetStyle(), null, false).weather);
		// The widget was redrawn with the condition's icon on the bar's date and weather side.
		String icon = weather.getJSONArray("weather").getJSONObject(0).getString("icon");
		// ivRight is the bar's side that holds the date and weather.
		ImageView side = shadowOf(AppWidgetManager.getInstance(mApplication)).getViewFor(widget).findViewById(R.id.ivRight);
		assertEquals(ICONS.get(icon), iconOf(((BitmapDrawable) side.getDrawable()).getBitmap()));
	}


	@Test
	public void automaticModeTakesAGpsFixAndFetchesTheNearestCitysWeather() throws Exception
	{
		shadowOf(mApplication).grantPermissions(Permissions.AUTOMATIC_WEATHER_PERMISSIONS);
		setWidgetWeather(WeatherMode.AUTOMATIC, null);
		placeWidget();
		// The worker registers its GPS listener on another thread; a fix simulated before that
		// would reach no listener.
		await(() -> !mLocations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		// 47.07 N, 15.0 E lies nearest to Graz; age 0 makes it a fresh fix.
		mLocations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.07, 15.0, 0));

		assertEquals(WorkInfo.State.SUCCEEDED, awaitUpdater());
		assertEquals(GRAZ.id, PrefManager.getInstance().getWidgetWeatherCity().id);
		assertEquals(GRAZ.title, PrefManager.getInstance().getWidgetWeatherCity().title);
		assertEquals(2778067, new JSONObject(PrefManager.getInstance().getWeatherData()).getInt("id"));
	}


	@Test
	public void bootAndAWidgetUpdateMoreThanTwoHoursAfterTheLastStartRestartTheUpdater() throws Exception
	{
		int widget = placeWidget();
		setWidgetWeather(WeatherMode.CITY, VIENNA);
		mApplication.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(WorkInfo.State.SUCCEEDED, awaitUpdater());
		assertEquals(2761369, new JSONObject(PrefManager.getInstance().getWeatherData()).getInt("id"));
		UUID bootRun = works(IMMEDIATE).get(0).getId();

		// Started one hour ago is inside the two-hour window, so the widget update must leave the
		// boot run in place.
		PrefManager.getInstance().setWeatherUpdaterStarted(System.currentTimeMillis() - HOUR);
		updateWidget(widget);
		assertEquals(bootRun, works(IMMEDIATE).get(0).getId());

		// Three hours ago is past the window, so the update enqueues a new immediate run with a
		// different id.
		PrefManager.getInstance().setWeatherUpdaterStarted(System.currentTimeMillis() - 3 * HOUR);
		updateWidget(widget);
		assertNotEquals(bootRun, works(IMMEDIATE).get(0).getId());
		assertEquals(WorkInfo.State.SUCCEEDED, awaitUpdater());
		// The restart also refreshes the stored start time.
		assertTrue(System.currentTimeMillis() - PrefManager.getInstance().getWeatherUpdaterStarted() < 60000);
	}


	@Test
	public void citySearchListsUpToTenCitiesContainingTheTextSortedByName()
	{
		AppearanceActivity activity = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
		CityDialog dialog = openCityDialog(activity);
		// "an" matches anywhere and regardless of case (Anchorage, Bangkok); more than ten cities
		// match, and only the first ten by name are listed.
		RecyclerView list = search(dialog, "an");
		assertEquals(Arrays.asList("Anchorage (US)", "Auckland (NZ)", "Bangkok (TH)", "Casablanca (MA)",
				"Frankfurt am Main (DE)", "Havana (CU)", "Istanbul (TR)", "Johannesburg (ZA)", "Ljubljana (SI)",
				"Los Angeles (US)"), titles(list));
		// Upper-case input still finds the mixed-case title.
		assertEquals(Arrays.asList(VIENNA.title), titles(search(dialog, "VIENNA")));
	}


	@Test
	public void updaterStopsWithoutWeatherCityWidgetOrLocationPermission() throws Exception
	{
		// No widget placed.
		setWidgetWeather(WeatherMode.CITY, VIENNA);
		// With no widget placed, the run cancels the hourly work even though a city is set.
		assertStopsOnNextRun();

		// CITY mode with no city in either the style or the stored weather city.
		setWidgetWeather(WeatherMode.CITY, null);
		PrefManager.getInstance().setWidgetWeatherCity(null);
		placeWidget();
		assertStopsOnNextRun();

		// Weather turned off: boot stops the running updater, and so does its next run.
		setWidgetWeather(WeatherMode.CITY, VIENNA);
		// Starts a real update first, so the boot below has hourly work to cancel.
		Utils.startWeatherUpdate(mApplication);
		assertEquals(WorkInfo.State.SUCCEEDED, awaitUpdater());
		setWidgetWeather(WeatherMode.OFF, null);
		mApplication.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowMainLooper().idle();
		assertEquals(WorkInfo.State.CANCELLED, works(PERIODIC).get(0).getState());
		assertStopsOnNextRun();

		// AUTOMATIC without the location permission clears the city detected earlier.
		setWidgetWeather(WeatherMode.AUTOMATIC, null);
		// A city left over from an earlier detection and no cached data, so the fetch the updater
		// starts is visible once it lands.
		PrefManager.getInstance().setWidgetWeatherCity(VIENNA);
		PrefManager.getInstance().setWeatherData("");
		assertStopsOnNextRun();
		assertNull(PrefManager.getInstance().getWidgetWeatherCity());
		assertTrue(mLocations.getLocationUpdateListeners().isEmpty());
		// The refresh already started for the stored city ends on its own thread.
		await(() -> !PrefManager.getInstance().getWeatherData().isEmpty());
	}


	@Test
	public void automaticModeFallsBackFromGpsToNetworkToTheNewestLastKnownFix() throws Exception
	{
		shadowOf(mApplication).grantPermissions(Permissions.AUTOMATIC_WEATHER_PERMISSIONS);
		placeWidget();
		setWidgetWeather(WeatherMode.AUTOMATIC, null);
		// GPS fix two hours old at Vienna, network fix one hour old near Graz; the newest
		// last-known fix wins, so Graz is expected.
		mLocations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.21, 16.37, 2 * HOUR));
		mLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 47.07, 15.0, HOUR));
		Utils.startWeatherUpdate(mApplication);
		// GPS is tried first; the network listener must not exist yet.
		await(() -> !mLocations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(mLocations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		// No live fix: each provider times out after 5 s.
		shadowMainLooper().idleFor(Duration.ofSeconds(5));
		// After GPS's 5 s timeout the updater has moved on to the network provider.
		assertFalse(mLocations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		// After the network timeout too, it falls back to the newer last-known fix, the network
		// one near Graz.
		shadowMainLooper().idleFor(Duration.ofSeconds(5));
		assertEquals(WorkInfo.State.SUCCEEDED, awaitUpdater());
		assertEquals(GRAZ.id, PrefManager.getInstance().getWidgetWeatherCity().id);

		// Neither a live nor a last known fix, and no city stored yet: the run ends as a failure.
		PrefManager.getInstance().setWidgetWeatherCity(null);
		mLocations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		mLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		Utils.startWeatherUpdate(mApplication);
		// Waits until the run is live and listening, so the looper time advanced below reaches its
		// timeouts instead of passing before they are scheduled.
		await(() -> works(IMMEDIATE).get(0).getState() == WorkInfo.State.RUNNING
				&& !mLocations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		shadowMainLooper().idleFor(Duration.ofSeconds(5));
		shadowMainLooper().idleFor(Duration.ofSeconds(5));
		// Both 5 s timeouts pass with no fix to fall back to.
		assertEquals(WorkInfo.State.FAILED, awaitUpdater());
		assertNull(PrefManager.getInstance().getWidgetWeatherCity());
	}


	@Test
	public void nearestCityIsTheNearerOfTheGeohashNeighboursEvenAtTheEnds()
	{
		CitiesDatabaseHelper cities = CitiesDatabaseHelper.getInstance();
		// Below in geohash order lies Graz (64 km), above Munich (338 km).
		assertEquals(GRAZ.title, cities.findNearestCity(47.5, 16.0).title);
		// Below lies Munich (344 km), above Vienna (26 km).
		assertEquals(VIENNA.id, cities.findNearestCity(48.0, 16.2).id);
		// Magadan lies above every stored city, Ushuaia below every one.
		assertEquals("Yakutsk (RU)", cities.findNearestCity(59.56, 150.8).title);
		// Ushuaia, south of every stored city, is expected to resolve to Santiago.
		assertEquals("Santiago (CL)", cities.findNearestCity(-54.8, -68.3).title);
	}


	@Test
	public void weatherIsShownOnlyForTheChosenCityAndWithinADay()
	{
		setWidgetWeather(WeatherMode.CITY, VIENNA);
		// 280.4 K is 7.25 °C, shown as "7°C"; icon code 10d maps to the rain drawable.
		PrefManager.getInstance().setWeatherData("{\"id\":2761369,\"main\":{\"temp\":280.4},\"weather\":[{\"icon\":\"10d\"}]}");
		// 23 hours old is still within a day.
		PrefManager.getInstance().setWeatherDataUpdated(System.currentTimeMillis() - 23 * HOUR);
		BackOutShadSidedBitmap shown = sidedBitmap();
		assertEquals("7°C", shown.weather);
		assertEquals("rain", iconOf(shown.weatherIcon));

		// 25 hours old is past a day, so nothing is shown.
		PrefManager.getInstance().setWeatherDataUpdated(System.currentTimeMillis() - 25 * HOUR);
		assertNull(sidedBitmap().weather);
		PrefManager.getInstance().setWeatherDataUpdated(System.currentTimeMillis());
		// The data is fresh but its id is Vienna's while the chosen city is now Graz.
		setWidgetWeather(WeatherMode.CITY, GRAZ);
		assertNull(sidedBitmap().weather);
		assertNull(sidedBitmap().weatherIcon);
	}


	@Test
	public void temperatureIsConvertedFromKelvinAndRoundedInTheChosenUnit()
	{
		setWidgetWeather(WeatherMode.CITY, VIENNA);
		PrefManager.getInstance().setWeatherDataUpdated(System.currentTimeMillis());
		// Kelvin, then the expected Celsius and Fahrenheit; e.g. 271.9 K is -1.25 °C, shown as -1,
		// and 29.75 °F, shown as 30.
		String[][] cases = {{"298.15", "25°C", "77°F"}, {"273.15", "0°C", "32°F"}, {"271.9", "-1°C", "30°F"}};
		for (String[] kelvin : cases) {
			PrefManager.getInstance().setWeatherData("{\"id\":2761369,\"main\":{\"temp\":" + kelvin[0] + "},\"weather\":[{\"icon\":\"01d\"}]}");
			assertEquals(kelvin[1], sidedBitmap().weather);
			BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
			// The Fahrenheit style is passed straight to the bitmap and never written back with
			// setWidgetStyle.
			style.weatherTempType = WeatherTempType.FAHRENHEIT;
			assertEquals(kelvin[2], new BackOutShadSidedBitmap(mApplication, style, null, false).weather);
		}
	}


	@Test
	public void conditionCodesMapToDayAndNightIcons()
	{
		for (String code : ICONS.keySet()) {
			assertEquals(code, ICONS.get(code), iconOf(Utils.getWeatherIcon(mApplication, code)));
		}
		// An upper-case N still selects the night drawable.
		assertEquals("snow_night", iconOf(Utils.getWeatherIcon(mApplication, "13N")));
		// An unlisted code and a code without its d/n suffix both map to no icon.
		assertNull(Utils.getWeatherIcon(mApplication, "05d"));
		assertNull(Utils.getWeatherIcon(mApplication, "01"));
	}


	/** OpenWeatherMap's icon codes and the drawable each should show. */
	private static final Map<String, String> ICONS = new LinkedHashMap<>();
	static {
		// Flattened key, value pairs; the LinkedHashMap keeps this order when the codes are
		// checked.
		String[] pairs = {"01d", "sunny", "01n", "clear_night", "02d", "partly_cloudy", "02n", "partly_cloudy_night",
				"03d", "partly_cloudy", "03n", "partly_cloudy_night", "04d", "fog_cloud_day", "04n", "fog_cloud_night",
				"09d", "cloudy_rain", "09n", "rainy_night", "10d", "rain", "10n", "rainy_night", "11d", "lightning",
				"11n", "lightning_night", "13d", "snow_sun", "13n", "snow_night", "50d", "fog_day", "50n", "fog_night"};
		for (int i = 0; i < pairs.length; i += 2) {
			ICONS.put(pairs[i], pairs[i + 1]);
		}
	}


	/** The weather drawable a bitmap was decoded from (and drawn into it), as Robolectric describes it. */
	private static String iconOf(Bitmap bitmap)
	{
		// Robolectric's description of a decoded bitmap names the resource it came from; the group
		// keeps the part after the prefix, and any other bitmap gives null.
		Matcher matcher = Pattern.compile("weather_condition__([a-z_]+)").matcher(shadowOf(bitmap).getDescription());
		return matcher.find() ? matcher.group(1) : null;
	}


	private int placeWidget()
	{
		int widget = shadowOf(AppWidgetManager.getInstance(mApplication)).createWidget(SearchBarWidgetProvider.class, R.layout.widget_pixel_search_bar);
		// Lets the provider's update broadcast run before the test goes on.
		shadowMainLooper().idle();
		return widget;
	}


	/** The host's periodic widget update. */
	private void updateWidget(int widget)
	{
		// The explicit component and the single-widget id array are what a host's scheduled update
		// sends.
		mApplication.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(mApplication, SearchBarWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
		shadowMainLooper().idle();
	}


	/** A NEXUS widget bar in Celsius with the given weather mode, stored as the editor's Apply stores it. */
	private static void setWidgetWeather(WeatherMode mode, TitleAndId city)
	{
		// Reads the stored style, changes only these fields and stores it back, so other style
		// settings survive.
		BackOutShadIconsBarStyle style = PrefManager.getInstance().getWidgetStyle();
		style.barType = BarType.NEXUS;
		style.weatherTempType = WeatherTempType.CENTIGRADE;
		style.weatherMode = mode;
		style.weatherCity = city;
		PrefManager.getInstance().setWidgetStyle(style);
	}


	private BackOutShadSidedBitmap sidedBitmap()
	{
		return new BackOutShadSidedBitmap(mApplication, PrefManager.getInstance().getWidgetStyle(), null, false);
	}


	private static Location fix(String provider, double latitude, double longitude, long age)
	{
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		// Only the wall-clock time carries the age; the elapsed-realtime stamp is always the
		// current one.
		location.setTime(System.currentTimeMillis() - age);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}


	private static EditWidgetFragment editor(AppearanceActivity activity)
	{
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof EditWidgetFragment)
				return (EditWidgetFragment) fragment;
		}
		// Fails the test when the activity shows no widget editor.
		throw new AssertionError("no widget editor");
	}


	/** Edit widget page, weather spinner, its last entry ("Choose city…"). */
	private static CityDialog openCityDialog(AppearanceActivity activity)
	{
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// Lets the pager attach the editor page before its views are looked up.
		shadowMainLooper().idle();
		EditWidgetFragment editor = editor(activity);
		Spinner weather = editor.getView().findViewById(R.id.spWeatherMode);
		// The last entry is the one that opens the city dialog.
		weather.setSelection(weather.getCount() - 1);
		shadowMainLooper().idle();
		// The dialog is expected as the editor's only child fragment.
		return (CityDialog) editor.getChildFragmentManager().getFragments().get(0);
	}


	private static RecyclerView search(CityDialog dialog, String text)
	{
		((EditText) dialog.getDialog().findViewById(R.id.etName)).setText(text);
		RecyclerView list = dialog.getDialog().findViewById(R.id.rvCities);
		// The list fills asynchronously after the text changes, so it is polled until rows appear.
		await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		return list;
	}


	@SuppressWarnings("unchecked")
	private static List<String> titles(RecyclerView list)
	{
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Binds each adapter position into a new holder instead of reading laid-out children,
			// so rows outside the laid-out area are counted too.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(holder, i);
			titles.add(((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
		}
		return titles;
	}


	/** The next run of the worker (here an immediate one) stops the updater: its hourly work is cancelled. */
	private void assertStopsOnNextRun() throws Exception
	{
		Utils.startWeatherUpdate(mApplication);
		awaitUpdater();
		// The immediate run's own state is not checked, only that the hourly work was cancelled.
		assertEquals(WorkInfo.State.CANCELLED, works(PERIODIC).get(0).getState());
	}


	private List<WorkInfo> works(String name)
	{
		try {
			// Queued behind any enqueue already asked for, on WorkManager's serial task executor.
			return WorkManager.getInstance(mApplication).getWorkInfosForUniqueWork(name).get();
		} catch (Exception e) {
			// Any failure of the future fails the test directly.
			throw new AssertionError(e);
		}
	}


	/** WorkManager runs the worker on its own threads and calls startWork on the main looper, idled here. */
	private WorkInfo.State awaitUpdater()
	{
		// Waits only for the newest immediate run, which has to exist and be in a finished state.
		await(() -> !works(IMMEDIATE).isEmpty() && works(IMMEDIATE).get(0).getState().isFinished());
		// Runs main-thread callbacks posted when the run ended, such as the widget redraw.
		shadowMainLooper().idle();
		return works(IMMEDIATE).get(0).getState();
	}


	private static void await(BooleanSupplier condition)
	{
		// 300 tries with 50 ms sleeps give about 15 s, plus the idling time, before failing.
		for (int i = 0; i < 300; i++) {
			// Idling before each check runs main-thread work that background threads posted
			// meanwhile.
			shadowMainLooper().idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}
}
