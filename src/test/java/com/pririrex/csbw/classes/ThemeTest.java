/*
 * Checks that themes kept as raw JSON resources load through Theme.fromJSON and write back
 * unchanged through toJSON. Robolectric supplies the application context the resources are read
 * through. One test walks every field of R.raw, so every raw resource must parse as a theme with a
 * distinct title. A second compares the default theme's four styles with the styles PrefManager
 * reports. A third sets optional fields on a loaded theme and round-trips it.
 */
package com.pririrex.csbw.classes;

import android.content.Context;

import com.pririrex.csbw.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	private Theme read(int resourceId) throws Exception
	{
		return Theme.fromJSON(new JSONObject(Utils.readRawString(mContext, resourceId)));
	}

	@Test
	public void everyRawThemeReadsBackToItsOwnJsonUnderItsOwnTitle() throws Exception
	{
		Set<String> titles = new HashSet<>();
		for (Field field : R.raw.class.getFields()) {
			// Parsing and reserializing first gives the reference in org.json's own formatting, so
			// the file's whitespace does not affect the comparison on the next lines.
			String json = new JSONObject(Utils.readRawString(mContext, field.getInt(null))).toString();
			Theme theme = Theme.fromJSON(new JSONObject(json));
			// The field name is the failure message, so a failure names the resource whose round
			// trip changed the text.
			assertEquals(field.getName(), json, theme.toJSON().toString());
			// Set.add returns false on a repeat, so two resources that share a title fail here.
			assertTrue(field.getName(), titles.add(theme.title));
		}
		// Every add above had to succeed, so this count is also the number of raw resources.
		assertEquals(23, titles.size());
	}

	@Test
	public void defaultThemeHoldsTheStylesOfAFreshInstall() throws Exception
	{
		Theme theme = read(R.raw.default_theme);
		PrefManager prefs = PrefManager.getInstance();
		// Comparing serialized text checks every field that toJSON writes, without relying on
		// equals in the style classes.
		assertEquals(prefs.getWidgetStyle().toJSON().toString(), theme.widgetStyle.toJSON().toString());
		assertEquals(prefs.getWidgetIconStyle().toJSON().toString(), theme.widgetIconStyle.toJSON().toString());
		assertEquals(prefs.getSearchStyle().toJSON().toString(), theme.searchBarStyle.toJSON().toString());
		assertEquals(prefs.getDrawerIconStyle().toJSON().toString(), theme.drawerIconStyle.toJSON().toString());
	}

	@Test
	public void themeWithEveryOptionalFieldSetSurvivesTheJsonRoundTrip() throws Exception
	{
		// The loaded theme is only a starting point; the assignments below put a value in each
		// optional field so that all of them reach the JSON.
		Theme theme = read(R.raw.pip_tec1);
		theme.widgetStyle.barType = BarType.NEXUS;
		theme.widgetStyle.weatherMode = WeatherMode.CITY;
		theme.widgetStyle.weatherCity = new TitleAndId("2643743", "London");
		theme.widgetStyle.weatherTempType = WeatherTempType.CENTIGRADE;
		theme.widgetStyle.searchType = SearchType.APP;
		theme.widgetStyle.searchApp = new TitleAndId("com.example.search", "Search app");
		theme.widgetStyle.dateApp = new TitleAndId("com.example.calendar", "Calendar");
		theme.widgetStyle.dateFormat = "dd.MM.yyyy";
		theme.widgetStyle.leftIcon = IconType.CUSTOM;
		theme.widgetStyle.leftIconCustomFile = "left";
		theme.widgetStyle.voiceSearchType = VoiceSearchType.GOOGLE_ASSISTANT;
		theme.searchBarStyle.micIcon = IconType.CUSTOM;
		theme.searchBarStyle.micIconCustomFile = "mic";
		theme.drawerIconStyle.placement = Placement.ABOVE;
		theme.drawerIconStyle.iconLabelUse = true;
		String json = theme.toJSON().toString();

		Theme back = Theme.fromJSON(new JSONObject(json));
		// Equal text alone would still pass if toJSON left a field out, so the lines below read
		// some fields back directly.
		assertEquals(json, back.toJSON().toString());
		assertEquals("Search app", back.widgetStyle.searchApp.title);
		assertEquals("com.example.calendar", back.widgetStyle.dateApp.id);
		assertEquals("London", back.widgetStyle.weatherCity.title);
		assertEquals("mic", back.searchBarStyle.micIconCustomFile);
		assertEquals(Placement.ABOVE, back.drawerIconStyle.placement);
	}
}
