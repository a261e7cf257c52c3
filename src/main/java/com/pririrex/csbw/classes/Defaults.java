/*
 * Holds the app's fixed tuning values and the factory settings for the widget, the widget icon
 * grid, the search bar, the suggestion list and the drawer icon grid. Public members can be read
 * from any package, while the package-private ones can only be read by classes in this package.
 * The compiler copies literal int, long and String constants into every class that reads them, so
 * changing one means rebuilding those classes. Values produced by method calls such as Color.argb
 * or Utils.dpToPixel are computed once, when the class is first initialised.
 */
package com.pririrex.csbw.classes;

import android.graphics.Color;

public class Defaults
{
	public static final int RATE_POPUP_COUNTER = 20;

	public static final int MAX_DRAWER_ICONS_FREE = 6;

	/**
	 * The two tags must stay different, since each names a separate job; reusing one string would
	 * make the periodic and immediate updates indistinguishable by tag.
	 */
	public static final String WEATHER_UPDATE_WORK_PERIODIC_TAG = "weather_update_periodic_work";
	public static final String WEATHER_UPDATE_WORK_IMMEDIATE_TAG = "weather_update_immediate_work";
	/**
	 * These are millisecond values: 60 * 60 * 1000 = 3,600,000. Each product is computed in int
	 * arithmetic and then widened to long. That works here because every product in this group
	 * stays below Integer.MAX_VALUE (2,147,483,647); a much larger value would need a long literal
	 * such as 60L.
	 */
	public static final long WEATHER_UPDATE_INTERVAL = 60 * 60 * 1000; // 1 hour
	/**
	 * 120 * 60 * 1000 = 7,200,000 ms, twice the update interval.
	 */
	public static final long WEATHER_UPDATER_RESTART_CHECK = 120 * 60 * 1000; // 2 hours
	public static final int WEATHER_LOCATION_TIMEOUT = 5000; // 5 secs
	public static final int WEATHER_HTTP_TIMEOUT = 5000; // 5 secs
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, the largest product here and still well inside int
	 * range.
	 */
	public static final long WEATHER_DATA_IS_ACTUAL_WITHIN = 60 * 60 * 24 * 1000; // 24 hours

	/**
	 * Opaque grays in 0xAARRGGBB form: alpha FF, with equal red, green and blue channels of C7
	 * (199) and C1 (193).
	 */
	public static final int SHADOW_SQUARE_COLOR = 0xFFC7C7C7;
	public static final int SHADOW_CIRCLE_COLOR = 0xFFC1C1C1;

	public static final int SHOW_HIDE_KEYBOARD_DELAY = 200;
	public static final int AUTO_SHOW_DELAY = 200;

	public static final int SHOW_DRAG_TOOLTIP_DELAY = 1000;

	public static final int SAVED_SEARCHES_COUNT_TO_SHRINK = 50;

	// theme
	// widget
	static final float BARS_POSITION = Utils.dpToPixel(60); // px
	/**
	 * Every field from here to the end of the class is package-private.
	 */
	static final BarType WIDGET_TYPE = BarType.RECTANGLE;
	static final BarSide WIDGET_SIDE = BarSide.LEFT;
	static final WeatherMode WIDGET_WEATHER_MODE = WeatherMode.OFF;
	static final WeatherTempType WIDGET_WEATHER_TEMP_TYPE = WeatherTempType.FAHRENHEIT;
	static final SearchType WIDGET_SEARCH_TYPE = SearchType.CSBW_SEARCH;
	static final VoiceSearchType WIDGET_VOICE_SEARCH_TYPE = VoiceSearchType.GOOGLE_NOW;

	static final boolean WIDGET_BACKGROUND_USE = true;
	/**
	 * Color.argb takes alpha first, then red, green and blue, each from 0 to 255. The three
	 * backgrounds step from white (255) through 232 down to 200 gray.
	 */
	static final int WIDGET_BACKGROUND_COLOR = Color.argb(255, 255, 255, 255);
	static final int WIDGET_BACKGROUND2_COLOR = Color.argb(255, 232, 232, 232);
	static final int WIDGET_BACKGROUND3_COLOR = Color.argb(255, 200, 200, 200);

	static final boolean WIDGET_OUTLINE_USE = false;
	static final int WIDGET_OUTLINE_COLOR = Color.argb(255, 0, 0, 255);
	static final int WIDGET_OUTLINE_WIDTH = 2;

	static final boolean WIDGET_SHADOW_USE = false;
	static final int WIDGET_SHADOW_COLOR = Color.argb(255, 0, 0, 0);

	static final boolean WIDGET_SIDE_BACKGROUND_USE = false;
	static final int WIDGET_SIDE_BACKGROUND_COLOR = Color.argb(255, 123, 123, 123);

	static final boolean WIDGET_SIDE_OUTLINE_USE = false;
	static final int WIDGET_SIDE_OUTLINE_COLOR = Color.argb(255, 0, 0, 255);
	static final int WIDGET_SIDE_OUTLINE_WIDTH = 2;

	static final boolean WIDGET_ELEMENT_SHADOW_USE = true;
	static final int WIDGET_ELEMENT_COLOR = Color.argb(255, 255, 255, 255);

	static final boolean WIDGET_DATE_SHADOW_USE = true;
	/**
	 * Alpha 51 out of 255 makes this a black shadow at 20 percent opacity.
	 */
	static final int WIDGET_DATE_SHADOW_COLOR = Color.argb(51, 0, 0, 0);
	static final String WIDGET_DATE_FORMAT = "'LLLL' d\nEEEE, yyyy";
	static final boolean WIDGET_DATE_USE = true;
	static final int WIDGET_DATE_COLOR = Color.argb(255, 255, 255, 255);

	static final IconType WIDGET_LEFT_ICON = IconType.G_COLOR;
	/**
	 * An argb of all zeros is fully transparent black; several icon color defaults below use the
	 * same value.
	 */
	static final int WIDGET_LEFT_ICON_COLOR = Color.argb(0, 0, 0, 0);
	static final boolean WIDGET_LEFT_ICON_USE = true;

	static final IconType WIDGET_MIC_ICON = IconType.MIC_COLOR;
	static final int WIDGET_MIC_ICON_COLOR = Color.argb(0, 0, 0, 0);
	static final boolean WIDGET_MIC_ICON_USE = true;

	static final int WIDGET_WEATHER_COLOR = Color.argb(255, 255, 255, 255);

	static final boolean WIDGET_LEFT_ICON_DISPLAY_LAST_USED_SEARCH = false;

	static final boolean WIDGET_ICON_SHOW = false;

	/**
	 * The widget icon grid settings from here down match the drawer icon grid settings further
	 * below, value for value. A change meant for both grids has to be made in both groups.
	 */
	static final Placement WIDGET_ICON_PLACEMENT = Placement.BELOW;
	static final int WIDGET_ICON_COLUMNS = 5;
	static final boolean WIDGET_ICON_OUTLINE_USE = false;
	static final int WIDGET_ICON_OUTLINE_COLOR = Color.argb(255, 255, 255, 255);
	static final int WIDGET_ICON_OUTLINE_WIDTH = 2;
	static final boolean WIDGET_ICON_GRID_LINES_USE = false;
	static final int WIDGET_ICON_GRID_LINES_COLOR = Color.argb(255, 128, 124, 125);
	static final boolean WIDGET_ICON_BACKGROUND_USE = true;
	static final int WIDGET_ICON_BACKGROUND_COLOR = Color.argb(255, 13, 13, 13);
	static final boolean WIDGET_ICON_SETTINGS_ICON_USE = true;
	static final boolean WIDGET_ICON_ADD_ICON_USE = true;
	static final boolean WIDGET_ICON_LABEL_USE = false;
	static final int WIDGET_ICON_LABEL_COLOR = Color.argb(255, 255, 255, 255);
	static final int WIDGET_ICON_COLOR = Color.argb(0, 0, 0, 0);

	/**
	 * Each suggestion group gets its own order index: history 0, apps 1, keywords 2.
	 */
	static final int SUGGESTIONS_HISTORY_ORDER = 0;
	static final int SUGGESTIONS_APPS_ORDER = 1;
	static final int SUGGESTIONS_KEYWORDS_ORDER = 2;

	// search bar
	static final int SEARCH_MAIN_BACKGROUND_COLOR = Color.argb(187, 0, 0, 0);
	static final boolean SEARCH_MAIN_BACKGROUND_USE = true;
	static final boolean SEARCH_OUTLINE_USE = false;
	static final int SEARCH_OUTLINE_COLOR = Color.argb(255, 0, 0, 255);
	static final int SEARCH_OUTLINE_WIDTH = 2;
	static final boolean SEARCH_SHADOW_USE = false;
	static final int SEARCH_SHADOW_COLOR = Color.argb(255, 0, 0, 0);
	static final boolean SEARCH_BACKGROUND_USE = true;
	static final int SEARCH_BACKGROUND_COLOR = Color.argb(255, 255, 255, 255);
	static final boolean SEARCH_LEFT_ICON_USE = true;
	static final int SEARCH_LEFT_ICON_COLOR = Color.argb(0, 0, 0, 0);
	static final boolean SEARCH_MIC_ICON_USE = true;
	static final int SEARCH_MIC_ICON_COLOR = Color.argb(0, 0, 0, 0);
	static final boolean SUGGESTIONS_SEPARATOR_USE = true;
	static final int SUGGESTIONS_SEPARATOR_COLOR = Color.argb(255, 128, 124, 125);

	/**
	 * Alpha 221 out of 255 gives a white dropdown at about 87 percent opacity.
	 */
	static final int SUGGESTIONS_DROPDOWN_BACKGROUND_COLOR = Color.argb(221, 255, 255, 255);
	static final boolean SUGGESTIONS_DROPDOWN_BACKGROUND_USE = true;

	// default
	static final boolean SHOW_SUGGESTIONS = true;

	/**
	 * The default counts per group are 2 history, 2 apps and 4 keywords, each paired with its own
	 * on/off flag.
	 */
	static final boolean SUGGESTIONS_HISTORY_USE = true;
	static final int SUGGESTIONS_HISTORY_COUNT = 2;

	static final boolean SUGGESTIONS_APPS_USE = true;
	static final int SUGGESTIONS_APPS_COUNT = 2;

	static final boolean SUGGESTIONS_KEYWORDS_USE = true;
	static final int SUGGESTIONS_KEYWORDS_COUNT = 4;
	static final int SUGGESTIONS_TEXT_COLOR = Color.argb(255, 13, 13, 13);

	/**
	 * The search bar starts with the same left and mic icons as the widget.
	 */
	static final IconType SEARCH_LEFT_ICON = IconType.G_COLOR;
	static final IconType SEARCH_MIC_ICON = IconType.MIC_COLOR;

	// drawer icon
	static final int DRAWER_ICON_COLUMNS = 5;
	static final boolean DRAWER_ICON_OUTLINE_USE = false;
	static final int DRAWER_ICON_OUTLINE_COLOR = Color.argb(255, 255, 255, 255);
	static final int DRAWER_ICON_OUTLINE_WIDTH = 2;
	static final boolean DRAWER_ICON_GRID_LINES_USE = false;
	static final int DRAWER_ICON_GRID_LINES_COLOR = Color.argb(255, 128, 124, 125);
	static final boolean DRAWER_ICON_BACKGROUND_USE = true;
	static final int DRAWER_ICON_BACKGROUND_COLOR = Color.argb(255, 13, 13, 13);
	static final boolean DRAWER_ICON_SETTINGS_ICON_USE = true;
	static final boolean DRAWER_ICON_ADD_ICON_USE = true;
	static final boolean DRAWER_ICON_LABEL_USE = false;
	static final int DRAWER_ICON_LABEL_COLOR = Color.argb(255, 255, 255, 255);
	static final int DRAWER_ICON_COLOR = Color.argb(0, 0, 0, 0);

	static final Placement DRAWER_ICON_PLACEMENT = Placement.BELOW;
}
