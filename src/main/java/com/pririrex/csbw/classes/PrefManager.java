package com.pririrex.csbw.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All settings live in the default SharedPreferences, the same file the settings screen's
 * preferences write to. Nothing is cached here: every getter reads the stored value, and the style
 * getters build a new object on each call, so a caller can edit its copy and discard it without
 * touching what the widget draws. SharedPreferences is thread-safe, so background threads may call
 * any member.
 */
public class PrefManager
{
	private static final String TAG = "PrefManager";

	private static final String PRO = "pro";
	private static final String UNDER_EEA = "under_eea";
	private static final String CONSENT_PERSONALIZED = "consent_personalized";
	private static final String RATE_POPUP_COUNTER = "rate_popup_counter";
	/**
	 * Written by the ListPreference with this key in res/xml/preferences.xml.
	 */
	private static final String LANGUAGE = "language";
	private static final String USERS_DATA_DIRECTORY = "users_data_directory";

	private static final String WIDGET_STYLE = "widget_style";
	private static final String WIDGET_ICON_STYLE = "widget_icon_style";
	private static final String SEARCH_STYLE = "search_style";
	private static final String DRAWER_ICON_STYLE = "drawer_icon_style";

	private static final String WIDGET_WEATHER_CITY_ID = "widget_weather_city_id";
	private static final String WIDGET_WEATHER_CITY_TITLE = "widget_weather_city_title";
	private static final String WEATHER_DATA = "weather_data";
	private static final String WEATHER_DATA_UPDATED = "weather_data_updated";
	private static final String WEATHER_UPDATER_STARTED = "weather_updater_started";

	private static final String BARS_POSITION = "bars_position";
	private static final String DRAG_TOOLTIP_SHOWED = "drag_tooltip_showed";
	private static final String LAST_SEARCH_ICON = "last_search_icon";
	private static final String DRAWER_ICONS = "drawer_icons";

	private static final String SAVED_SEARCHES_COUNT = "saved_searches_count";
	/**
	 * Followed by the index, e.g. "saved_search_0" for the oldest entry.
	 */
	private static final String SAVED_SEARCH = "saved_search_";

	private static final String SHOW_SUGGESTIONS = "show_suggestions";
	private static final String SUGGESTIONS_HISTORY_USE = "suggestions_history_use";
	private static final String SUGGESTIONS_HISTORY_COUNT = "suggestions_history_count";
	private static final String SUGGESTIONS_HISTORY_ORDER = "suggestions_history_order";
	private static final String SUGGESTIONS_APPS_USE = "suggestions_apps_use";
	private static final String SUGGESTIONS_APPS_COUNT = "suggestions_apps_count";
	private static final String SUGGESTIONS_APPS_ORDER = "suggestions_apps_order";
	private static final String SUGGESTIONS_KEYWORDS_USE = "suggestions_keywords_use";
	private static final String SUGGESTIONS_KEYWORDS_COUNT = "suggestions_keywords_count";
	private static final String SUGGESTIONS_KEYWORDS_ORDER = "suggestions_keywords_order";
	private static final String SUGGESTIONS_DROPDOWN_BACKGROUND_USE = "suggestions_dropdown_background_use";
	private static final String SUGGESTIONS_DROPDOWN_BACKGROUND_COLOR = "suggestions_dropdown_background_color";
	private static final String SUGGESTIONS_SEPARATOR_USE = "suggestions_separator_use";
	private static final String SUGGESTIONS_SEPARATOR_COLOR = "suggestions_separator_color";
	private static final String SUGGESTIONS_TEXT_COLOR = "suggestions_text_color";

	private static volatile PrefManager mInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;

	/**
	 * The framework PreferenceManager, because the settings screen is a framework
	 * PreferenceFragment and writes "language" to this same file.
	 */
	@SuppressWarnings("deprecation")
	private PrefManager(Context context)
	{
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Must run before getInstance(), which otherwise returns null. The application context keeps the
	 * singleton from holding an Activity.
	 */
	public static void initInstance(Context context)
	{
		mInstance = new PrefManager(context.getApplicationContext());
	}

	public static PrefManager getInstance()
	{
		return mInstance;
	}

	// pro, ads and rating

	public boolean isPro()
	{
		return mPrefs.getBoolean(PRO, false);
	}

	public void setPro(boolean pro)
	{
		mPrefs.edit().putBoolean(PRO, pro).apply();
	}

	public boolean getUnderEEA()
	{
		return mPrefs.getBoolean(UNDER_EEA, false);
	}

	public void setUnderEEA(boolean underEEA)
	{
		mPrefs.edit().putBoolean(UNDER_EEA, underEEA).apply();
	}

	/**
	 * False until a consent is known, so ads are requested non-personalised before that.
	 */
	public boolean getConsentPersonalized()
	{
		return mPrefs.getBoolean(CONSENT_PERSONALIZED, false);
	}

	public void setConsentPersonalized(boolean consentPersonalized)
	{
		mPrefs.edit().putBoolean(CONSENT_PERSONALIZED, consentPersonalized).apply();
	}

	/**
	 * A positive value counts down to the popup at 0, and a negative one turns it off.
	 */
	public int getRatePopupCounter()
	{
		return mPrefs.getInt(RATE_POPUP_COUNTER, Defaults.RATE_POPUP_COUNTER);
	}

	public void setRatePopupCounter(int counter)
	{
		mPrefs.edit().putInt(RATE_POPUP_COUNTER, counter).apply();
	}

	// locale and user data

	/**
	 * The language code chosen on the settings screen, or "" to follow the system.
	 */
	public String getLanguage()
	{
		return mPrefs.getString(LANGUAGE, "");
	}

	/**
	 * The persisted tree URI of the user's data folder, or null when none was chosen.
	 */
	public String getUsersDataDirectory()
	{
		return mPrefs.getString(USERS_DATA_DIRECTORY, null);
	}

	public void setUsersDataDirectory(String directory)
	{
		mPrefs.edit().putString(USERS_DATA_DIRECTORY, directory).apply();
	}

	// styles

	/**
	 * weatherCity is filled from getWidgetWeatherCity(), which also holds the city AUTOMATIC mode detects.
	 */
	public synchronized BackOutShadIconsBarStyle getWidgetStyle()
	{
		BackOutShadIconsBarStyle style = readStyle(WIDGET_STYLE, BackOutShadIconsBarStyle::fromJSON);
		if (style == null)
		{
			style = createDefaultWidgetStyle();
		}
		style.weatherCity = getWidgetWeatherCity();
		return style;
	}

	/**
	 * The city is stored next to the style: set in CITY mode, cleared when weather is OFF, and left
	 * alone otherwise (AUTOMATIC mode stores the detected one itself).
	 */
	public synchronized void setWidgetStyle(BackOutShadIconsBarStyle style)
	{
		try
		{
			JSONObject json = style.toJSON();
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(WIDGET_STYLE, json.toString());
			if (style.weatherMode == WeatherMode.OFF)
			{
				putWidgetWeatherCity(editor, null);
			}
			else if (style.weatherMode == WeatherMode.CITY && style.weatherCity != null)
			{
				putWidgetWeatherCity(editor, style.weatherCity);
			}
			editor.apply();
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Can't save the widget style.", e);
		}
	}

	public BackOutDrawerIcon getWidgetIconStyle()
	{
		BackOutDrawerIcon style = readStyle(WIDGET_ICON_STYLE, BackOutDrawerIcon::fromJSON);
		return style != null ? style : createDefaultWidgetIconStyle();
	}

	public void setWidgetIconStyle(BackOutDrawerIcon style)
	{
		writeStyle(WIDGET_ICON_STYLE, style);
	}

	public BackOutShadIconsMainBgText getSearchStyle()
	{
		BackOutShadIconsMainBgText style = readStyle(SEARCH_STYLE, BackOutShadIconsMainBgText::fromJSON);
		return style != null ? style : createDefaultSearchStyle();
	}

	public void setSearchStyle(BackOutShadIconsMainBgText style)
	{
		writeStyle(SEARCH_STYLE, style);
	}

	public BackOutDrawerIcon getDrawerIconStyle()
	{
		BackOutDrawerIcon style = readStyle(DRAWER_ICON_STYLE, BackOutDrawerIcon::fromJSON);
		return style != null ? style : createDefaultDrawerIconStyle();
	}

	public void setDrawerIconStyle(BackOutDrawerIcon style)
	{
		writeStyle(DRAWER_ICON_STYLE, style);
	}

	// values kept inside the styles

	public BarType getWidgetType()
	{
		return getWidgetStyle().barType;
	}

	public WeatherMode getWidgetWeatherMode()
	{
		return getWidgetStyle().weatherMode;
	}

	/**
	 * Rewrites the stored widget style with the new mode. OFF also drops the city, as the editor
	 * does.
	 */
	public synchronized void setWidgetWeatherMode(WeatherMode weatherMode)
	{
		BackOutShadIconsBarStyle style = getWidgetStyle();
		style.weatherMode = weatherMode;
		if (weatherMode == WeatherMode.OFF)
		{
			style.weatherCity = null;
		}
		setWidgetStyle(style);
	}

	public boolean getWidgetLeftIconDisplayLastUsedSearch()
	{
		return getWidgetStyle().leftIconDisplayLastUsedSearch;
	}

	public boolean getWidgetIconAddIconUse()
	{
		return getWidgetIconStyle().addIconUse;
	}

	public boolean getWidgetIconSettingsIconUse()
	{
		return getWidgetIconStyle().settingsIconUse;
	}

	public boolean getDrawerIconAddIconUse()
	{
		return getDrawerIconStyle().addIconUse;
	}

	public boolean getDrawerIconSettingsIconUse()
	{
		return getDrawerIconStyle().settingsIconUse;
	}

	// weather

	/**
	 * Null unless a city with a numeric id is stored, because every reader parses the id as int.
	 */
	public synchronized TitleAndId getWidgetWeatherCity()
	{
		String id = mPrefs.getString(WIDGET_WEATHER_CITY_ID, null);
		if (id == null)
		{
			return null;
		}
		try
		{
			Integer.parseInt(id);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new TitleAndId(id, mPrefs.getString(WIDGET_WEATHER_CITY_TITLE, ""));
	}

	/**
	 * Null removes the stored city.
	 */
	public synchronized void setWidgetWeatherCity(TitleAndId city)
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		putWidgetWeatherCity(editor, city);
		editor.apply();
	}

	private static void putWidgetWeatherCity(SharedPreferences.Editor editor, TitleAndId city)
	{
		if (city == null)
		{
			editor.remove(WIDGET_WEATHER_CITY_ID);
			editor.remove(WIDGET_WEATHER_CITY_TITLE);
		}
		else
		{
			editor.putString(WIDGET_WEATHER_CITY_ID, city.id);
			editor.putString(WIDGET_WEATHER_CITY_TITLE, city.title);
		}
	}

	/**
	 * The last weather response body, or "" before the first one. Never null.
	 */
	public String getWeatherData()
	{
		return mPrefs.getString(WEATHER_DATA, "");
	}

	public void setWeatherData(String data)
	{
		mPrefs.edit().putString(WEATHER_DATA, data).apply();
	}

	/**
	 * Milliseconds since the epoch; 0 before the first update.
	 */
	public long getWeatherDataUpdated()
	{
		return mPrefs.getLong(WEATHER_DATA_UPDATED, 0L);
	}

	public void setWeatherDataUpdated(long time)
	{
		mPrefs.edit().putLong(WEATHER_DATA_UPDATED, time).apply();
	}

	/**
	 * Milliseconds since the epoch; 0 before the updater first ran.
	 */
	public long getWeatherUpdaterStarted()
	{
		return mPrefs.getLong(WEATHER_UPDATER_STARTED, 0L);
	}

	public void setWeatherUpdaterStarted(long time)
	{
		mPrefs.edit().putLong(WEATHER_UPDATER_STARTED, time).apply();
	}

	// search screen

	/**
	 * Vertical offset of the search bars in pixels.
	 */
	public float getBarsPosition()
	{
		return mPrefs.getFloat(BARS_POSITION, Defaults.BARS_POSITION);
	}

	public void setBarsPosition(float position)
	{
		mPrefs.edit().putFloat(BARS_POSITION, position).apply();
	}

	public boolean getDragTooltipShowed()
	{
		return mPrefs.getBoolean(DRAG_TOOLTIP_SHOWED, false);
	}

	public void setDragTooltipShowed(boolean showed)
	{
		mPrefs.edit().putBoolean(DRAG_TOOLTIP_SHOWED, showed).apply();
	}

	/**
	 * The DrawerIcon id of the last used search, or null.
	 */
	public String getLastSearchIcon()
	{
		return mPrefs.getString(LAST_SEARCH_ICON, null);
	}

	public void setLastSearchIcon(String id)
	{
		mPrefs.edit().putString(LAST_SEARCH_ICON, id).apply();
	}

	/**
	 * Returns a new list in stored order, without bitmaps. A stored ADD or SETTINGS icon keeps its
	 * place and edits; it is left out when its flag is false, and a new one is appended (ADD first)
	 * when its flag is true and none is stored. So a fresh install gives [ADD, SETTINGS].
	 */
	public List<DrawerIcon> getDrawerIcons(boolean includeAdd, boolean includeSettings)
	{
		List<DrawerIcon> icons = new ArrayList<>();
		boolean hasAdd = false;
		boolean hasSettings = false;
		try
		{
			JSONArray array = new JSONArray(mPrefs.getString(DRAWER_ICONS, "[]"));
			for (int i = 0; array.length() > i; i++)
			{
				DrawerIcon icon;
				try
				{
					icon = DrawerIcon.fromJSON(array.getJSONObject(i));
				}
				catch (JSONException | IllegalArgumentException e)
				{
					Log.e(TAG, "Can't read a drawer icon, it is skipped.", e);
					continue;
				}
				if (icon.type == DrawerIconType.EMPTY)
				{
					continue;
				}
				if (icon.type == DrawerIconType.ADD)
				{
					if (!includeAdd || hasAdd)
					{
						continue;
					}
					hasAdd = true;
				}
				else if (icon.type == DrawerIconType.SETTINGS)
				{
					if (!includeSettings || hasSettings)
					{
						continue;
					}
					hasSettings = true;
				}
				// setDrawerIcons stores an id for every icon; this only guards damaged data.
				if (icon.id == null)
				{
					icon.id = UUID.randomUUID().toString();
				}
				icons.add(icon);
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Can't read the drawer icons.", e);
		}
		if (includeAdd && !hasAdd)
		{
			icons.add(new DrawerIcon(DrawerIconType.ADD, null, Utils.getDrawerIconDefaultTitle(mContext, DrawerIconType.ADD)));
		}
		if (includeSettings && !hasSettings)
		{
			icons.add(new DrawerIcon(DrawerIconType.SETTINGS, null, Utils.getDrawerIconDefaultTitle(mContext, DrawerIconType.SETTINGS)));
		}
		return icons;
	}

	/**
	 * Stores the list as given, ADD and SETTINGS included, but without EMPTY entries and without
	 * bitmaps (custom art stays in the file named by iconPath). An icon without an id gets a new
	 * one, set on the passed object too.
	 */
	public void setDrawerIcons(List<DrawerIcon> icons)
	{
		JSONArray array = new JSONArray();
		for (DrawerIcon icon : icons)
		{
			if (icon == null || icon.type == null || icon.type == DrawerIconType.EMPTY)
			{
				continue;
			}
			if (icon.id == null)
			{
				icon.id = UUID.randomUUID().toString();
			}
			try
			{
				// A copy without the bitmap, so toJSON does not encode the image.
				array.put(new DrawerIcon(icon.type, icon.data, icon.id, icon.title, icon.scale, icon.iconPath).toJSON());
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Can't save a drawer icon, it is skipped.", e);
			}
		}
		mPrefs.edit().putString(DRAWER_ICONS, array.toString()).apply();
	}

	// search history, oldest first

	public int getSavedSearchesCount()
	{
		return mPrefs.getInt(SAVED_SEARCHES_COUNT, 0);
	}

	public void setSavedSearchesCount(int count)
	{
		mPrefs.edit().putInt(SAVED_SEARCHES_COUNT, count).apply();
	}

	/**
	 * "" for an index that was never written.
	 */
	public String getSavedSearch(int index)
	{
		return mPrefs.getString(SAVED_SEARCH + index, "");
	}

	public void setSavedSearch(int index, String query)
	{
		mPrefs.edit().putString(SAVED_SEARCH + index, query).apply();
	}

	// suggestions

	/**
	 * Nothing in the app writes this key, so it keeps the default.
	 */
	public boolean getShowSuggestions()
	{
		return mPrefs.getBoolean(SHOW_SUGGESTIONS, Defaults.SHOW_SUGGESTIONS);
	}

	public boolean getSuggestionsHistoryUse()
	{
		return mPrefs.getBoolean(SUGGESTIONS_HISTORY_USE, Defaults.SUGGESTIONS_HISTORY_USE);
	}

	public void setSuggestionsHistoryUse(boolean use)
	{
		mPrefs.edit().putBoolean(SUGGESTIONS_HISTORY_USE, use).apply();
	}

	public int getSuggestionsHistoryCount()
	{
		return mPrefs.getInt(SUGGESTIONS_HISTORY_COUNT, Defaults.SUGGESTIONS_HISTORY_COUNT);
	}

	public void setSuggestionsHistoryCount(int count)
	{
		mPrefs.edit().putInt(SUGGESTIONS_HISTORY_COUNT, count).apply();
	}

	public int getSuggestionsHistoryOrder()
	{
		return mPrefs.getInt(SUGGESTIONS_HISTORY_ORDER, Defaults.SUGGESTIONS_HISTORY_ORDER);
	}

	public void setSuggestionsHistoryOrder(int order)
	{
		mPrefs.edit().putInt(SUGGESTIONS_HISTORY_ORDER, order).apply();
	}

	public boolean getSuggestionsAppsUse()
	{
		return mPrefs.getBoolean(SUGGESTIONS_APPS_USE, Defaults.SUGGESTIONS_APPS_USE);
	}

	public void setSuggestionsAppsUse(boolean use)
	{
		mPrefs.edit().putBoolean(SUGGESTIONS_APPS_USE, use).apply();
	}

	public int getSuggestionsAppsCount()
	{
		return mPrefs.getInt(SUGGESTIONS_APPS_COUNT, Defaults.SUGGESTIONS_APPS_COUNT);
	}

	public void setSuggestionsAppsCount(int count)
	{
		mPrefs.edit().putInt(SUGGESTIONS_APPS_COUNT, count).apply();
	}

	public int getSuggestionsAppsOrder()
	{
		return mPrefs.getInt(SUGGESTIONS_APPS_ORDER, Defaults.SUGGESTIONS_APPS_ORDER);
	}

	public void setSuggestionsAppsOrder(int order)
	{
		mPrefs.edit().putInt(SUGGESTIONS_APPS_ORDER, order).apply();
	}

	public boolean getSuggestionsKeywordsUse()
	{
		return mPrefs.getBoolean(SUGGESTIONS_KEYWORDS_USE, Defaults.SUGGESTIONS_KEYWORDS_USE);
	}

	public void setSuggestionsKeywordsUse(boolean use)
	{
		mPrefs.edit().putBoolean(SUGGESTIONS_KEYWORDS_USE, use).apply();
	}

	public int getSuggestionsKeywordsCount()
	{
		return mPrefs.getInt(SUGGESTIONS_KEYWORDS_COUNT, Defaults.SUGGESTIONS_KEYWORDS_COUNT);
	}

	public void setSuggestionsKeywordsCount(int count)
	{
		mPrefs.edit().putInt(SUGGESTIONS_KEYWORDS_COUNT, count).apply();
	}

	/**
	 * Stored for completeness only: readers give keywords whichever slot history and apps leave.
	 */
	public void setSuggestionsKeywordsOrder(int order)
	{
		mPrefs.edit().putInt(SUGGESTIONS_KEYWORDS_ORDER, order).apply();
	}

	public boolean getSuggestionsDropdownBackgroundUse()
	{
		return mPrefs.getBoolean(SUGGESTIONS_DROPDOWN_BACKGROUND_USE, Defaults.SUGGESTIONS_DROPDOWN_BACKGROUND_USE);
	}

	public void setSuggestionsDropdownBackgroundUse(boolean use)
	{
		mPrefs.edit().putBoolean(SUGGESTIONS_DROPDOWN_BACKGROUND_USE, use).apply();
	}

	public int getSuggestionsDropdownBackgroundColor()
	{
		return mPrefs.getInt(SUGGESTIONS_DROPDOWN_BACKGROUND_COLOR, Defaults.SUGGESTIONS_DROPDOWN_BACKGROUND_COLOR);
	}

	public void setSuggestionsDropdownBackgroundColor(int color)
	{
		mPrefs.edit().putInt(SUGGESTIONS_DROPDOWN_BACKGROUND_COLOR, color).apply();
	}

	public boolean getSuggestionsSeparatorUse()
	{
		return mPrefs.getBoolean(SUGGESTIONS_SEPARATOR_USE, Defaults.SUGGESTIONS_SEPARATOR_USE);
	}

	public void setSuggestionsSeparatorUse(boolean use)
	{
		mPrefs.edit().putBoolean(SUGGESTIONS_SEPARATOR_USE, use).apply();
	}

	public int getSuggestionsSeparatorColor()
	{
		return mPrefs.getInt(SUGGESTIONS_SEPARATOR_COLOR, Defaults.SUGGESTIONS_SEPARATOR_COLOR);
	}

	public void setSuggestionsSeparatorColor(int color)
	{
		mPrefs.edit().putInt(SUGGESTIONS_SEPARATOR_COLOR, color).apply();
	}

	public int getSuggestionsTextColor()
	{
		return mPrefs.getInt(SUGGESTIONS_TEXT_COLOR, Defaults.SUGGESTIONS_TEXT_COLOR);
	}

	public void setSuggestionsTextColor(int color)
	{
		mPrefs.edit().putInt(SUGGESTIONS_TEXT_COLOR, color).apply();
	}

	// private

	private interface StyleReader<T>
	{
		T read(JSONObject json) throws JSONException;
	}

	/**
	 * The stored style, or null when the key is missing or does not parse.
	 */
	private <T> T readStyle(String key, StyleReader<T> reader)
	{
		String value = mPrefs.getString(key, null);
		if (value == null)
		{
			return null;
		}
		try
		{
			return reader.read(new JSONObject(value));
		}
		catch (JSONException | IllegalArgumentException e)
		{
			Log.e(TAG, String.format("Can't read the stored %s, the default one is used.", key), e);
			return null;
		}
	}

	private void writeStyle(String key, BackOut style)
	{
		try
		{
			mPrefs.edit().putString(key, style.toJSON().toString()).apply();
		}
		catch (JSONException e)
		{
			Log.e(TAG, String.format("Can't save the %s.", key), e);
		}
	}

	private static BackOutShadIconsBarStyle createDefaultWidgetStyle()
	{
		return new BackOutShadIconsBarStyle(
				Defaults.WIDGET_BACKGROUND_USE, Defaults.WIDGET_BACKGROUND_COLOR,
				Defaults.WIDGET_OUTLINE_USE, Defaults.WIDGET_OUTLINE_COLOR, Defaults.WIDGET_OUTLINE_WIDTH,
				Defaults.WIDGET_SHADOW_USE, Defaults.WIDGET_SHADOW_COLOR,
				Defaults.WIDGET_LEFT_ICON_USE, Defaults.WIDGET_LEFT_ICON, Defaults.WIDGET_LEFT_ICON_COLOR, null,
				Defaults.WIDGET_LEFT_ICON_DISPLAY_LAST_USED_SEARCH,
				Defaults.WIDGET_MIC_ICON_USE, Defaults.WIDGET_MIC_ICON, Defaults.WIDGET_MIC_ICON_COLOR, null,
				Defaults.WIDGET_TYPE, Defaults.WIDGET_SIDE,
				Defaults.WIDGET_SIDE_BACKGROUND_USE, Defaults.WIDGET_SIDE_BACKGROUND_COLOR,
				Defaults.WIDGET_SIDE_OUTLINE_USE, Defaults.WIDGET_SIDE_OUTLINE_COLOR, Defaults.WIDGET_SIDE_OUTLINE_WIDTH,
				Defaults.WIDGET_DATE_USE, Defaults.WIDGET_DATE_COLOR, Defaults.WIDGET_DATE_FORMAT,
				Defaults.WIDGET_DATE_SHADOW_USE, Defaults.WIDGET_DATE_SHADOW_COLOR,
				null,
				Defaults.WIDGET_WEATHER_MODE, Defaults.WIDGET_WEATHER_COLOR, Defaults.WIDGET_WEATHER_TEMP_TYPE,
				null,
				Defaults.WIDGET_ELEMENT_COLOR, Defaults.WIDGET_ELEMENT_SHADOW_USE,
				Defaults.WIDGET_BACKGROUND2_COLOR, Defaults.WIDGET_BACKGROUND3_COLOR,
				Defaults.WIDGET_SEARCH_TYPE, null, Defaults.WIDGET_VOICE_SEARCH_TYPE);
	}

	/**
	 * Defaults has no icon theme constant; COLOR with icon colour 0 means untinted icons.
	 */
	private static BackOutDrawerIcon createDefaultWidgetIconStyle()
	{
		return new BackOutDrawerIcon(Defaults.WIDGET_ICON_PLACEMENT,
				Defaults.WIDGET_ICON_BACKGROUND_USE, Defaults.WIDGET_ICON_BACKGROUND_COLOR,
				Defaults.WIDGET_ICON_OUTLINE_USE, Defaults.WIDGET_ICON_OUTLINE_COLOR, Defaults.WIDGET_ICON_OUTLINE_WIDTH,
				Defaults.WIDGET_ICON_SHOW, IconTheme.COLOR, Defaults.WIDGET_ICON_COLOR,
				Defaults.WIDGET_ICON_LABEL_USE, Defaults.WIDGET_ICON_LABEL_COLOR, Defaults.WIDGET_ICON_COLUMNS,
				Defaults.WIDGET_ICON_GRID_LINES_USE, Defaults.WIDGET_ICON_GRID_LINES_COLOR,
				Defaults.WIDGET_ICON_ADD_ICON_USE, Defaults.WIDGET_ICON_SETTINGS_ICON_USE);
	}

	/**
	 * The search text colour has no SEARCH_ constant, so the suggestion text colour is used.
	 */
	private static BackOutShadIconsMainBgText createDefaultSearchStyle()
	{
		return new BackOutShadIconsMainBgText(
				Defaults.SEARCH_BACKGROUND_USE, Defaults.SEARCH_BACKGROUND_COLOR,
				Defaults.SEARCH_OUTLINE_USE, Defaults.SEARCH_OUTLINE_COLOR, Defaults.SEARCH_OUTLINE_WIDTH,
				Defaults.SEARCH_SHADOW_USE, Defaults.SEARCH_SHADOW_COLOR,
				Defaults.SEARCH_LEFT_ICON_USE, Defaults.SEARCH_LEFT_ICON, Defaults.SEARCH_LEFT_ICON_COLOR, null,
				Defaults.SEARCH_MIC_ICON_USE, Defaults.SEARCH_MIC_ICON, Defaults.SEARCH_MIC_ICON_COLOR, null,
				Defaults.SEARCH_MAIN_BACKGROUND_USE, Defaults.SEARCH_MAIN_BACKGROUND_COLOR,
				Defaults.SUGGESTIONS_TEXT_COLOR);
	}

	/**
	 * showDrawer is true: the search screen always shows its drawer, and the editor hides the
	 * drawer settings while it is false.
	 */
	private static BackOutDrawerIcon createDefaultDrawerIconStyle()
	{
		return new BackOutDrawerIcon(Defaults.DRAWER_ICON_PLACEMENT,
				Defaults.DRAWER_ICON_BACKGROUND_USE, Defaults.DRAWER_ICON_BACKGROUND_COLOR,
				Defaults.DRAWER_ICON_OUTLINE_USE, Defaults.DRAWER_ICON_OUTLINE_COLOR, Defaults.DRAWER_ICON_OUTLINE_WIDTH,
				true, IconTheme.COLOR, Defaults.DRAWER_ICON_COLOR,
				Defaults.DRAWER_ICON_LABEL_USE, Defaults.DRAWER_ICON_LABEL_COLOR, Defaults.DRAWER_ICON_COLUMNS,
				Defaults.DRAWER_ICON_GRID_LINES_USE, Defaults.DRAWER_ICON_GRID_LINES_COLOR,
				Defaults.DRAWER_ICON_ADD_ICON_USE, Defaults.DRAWER_ICON_SETTINGS_ICON_USE);
	}
}
