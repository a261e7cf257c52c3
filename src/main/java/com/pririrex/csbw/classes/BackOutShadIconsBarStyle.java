/*
 * Holds style settings for a bar (the inherited background, outline, shadow and two icons, plus
 * side part, date, weather, search and colour options) and round-trips them through JSON. toJSON
 * lets the parent write its keys first, then adds this class's keys and a format version under a
 * key built from the class name. fillFromJSON reads the parent keys, then reads that version (0
 * when absent). For each group of fields it either reads the group's keys or falls back to
 * defaults when the stored version predates them. fromJSON builds an empty instance with the
 * protected constructor and fills it, so settings saved by older versions still load.
 */
package com.pririrex.csbw.classes;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class BackOutShadIconsBarStyle extends BackOutShadIcons {
    /**
     * Key under which the format version is saved, built from the simple class name; renaming the
     * class changes the key, and saved data then reads as version 0 with every newer field reset
     * to its default.
     */
    private static final String VERSION_PARAM = String.format("%s_version", BackOutShadIconsBarStyle.class.getSimpleName());
    /**
     * Current format version written by toJSON; when a field is added, raise this and gate its
     * read in fillFromJSON with a check against the new value so older data gets a default.
     */
    private static final int VERSION = 10;
    public BarType barType;
    public BarSide barSide;
    public boolean sideBackgroundUse;
    public int sideBackgroundColor;
    public boolean sideOutlineUse;
    public int sideOutlineColor;
    public int sideOutlineWidth;
    public boolean dateUse;
    public int dateColor;
    public String dateFormat;
    public boolean dateShadowUse;
    public int dateShadowColor;
    public TitleAndId dateApp;
    public WeatherMode weatherMode;
    public int weatherColor;
    public WeatherTempType weatherTempType;
    public TitleAndId weatherCity;
    public boolean leftIconDisplayLastUsedSearch;
    public int elementColor;
    public boolean elementShadowUse;
    public int backgroundColor2;
    public int backgroundColor3;
    public SearchType searchType;
    public TitleAndId searchApp;
    public VoiceSearchType voiceSearchType;

    /**
     * Passes the shared fields to the parent and stores the rest as given; toJSON calls toString
     * on barType, barSide, weatherMode, weatherTempType, searchType and voiceSearchType, so those
     * must not be null, while dateApp, weatherCity and searchApp may be.
     */
    public BackOutShadIconsBarStyle(boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor,
                                    int outlineWidth, boolean shadowUse, int shadowColor, boolean leftIconUse,
                                    IconType leftIcon, int leftIconColor, String leftIconCustomFile,
                                    boolean leftIconDisplayLastUsedSearch,
                                    boolean rightIconUse, IconType rightIcon, int rightIconColor,
                                    String rightIconCustomFile, BarType barType, BarSide barSide, boolean sideBackgroundUse,
                                    int sideBackgroundColor, boolean sideOutlineUse, int sideOutlineColor, int sideOutlineWidth,
                                    boolean dateUse, int dateColor, String dateFormat, boolean dateShadowUse, int dateShadowColor,
                                    TitleAndId dateApp, WeatherMode weatherMode, int weatherColor, WeatherTempType weatherTempType,
                                    TitleAndId weatherCity, int elementColor, boolean elementShadowUse, int backgroundColor2,
                                    int backgroundColor3, SearchType searchType, TitleAndId searchApp, VoiceSearchType voiceSearchType) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth, shadowUse, shadowColor,
                leftIconUse, leftIcon, leftIconColor, leftIconCustomFile,
                rightIconUse, rightIcon, rightIconColor, rightIconCustomFile);
        this.leftIconDisplayLastUsedSearch = leftIconDisplayLastUsedSearch;
        this.barType = barType;
        this.barSide = barSide;
        this.sideBackgroundUse = sideBackgroundUse;
        this.sideBackgroundColor = sideBackgroundColor;
        this.sideOutlineUse = sideOutlineUse;
        this.sideOutlineColor = sideOutlineColor;
        this.sideOutlineWidth = sideOutlineWidth;
        this.dateUse = dateUse;
        this.dateColor = dateColor;
        this.dateFormat = dateFormat;
        this.dateShadowUse = dateShadowUse;
        this.dateShadowColor = dateShadowColor;
        this.dateApp = dateApp;
        this.weatherMode = weatherMode;
        this.weatherColor = weatherColor;
        this.weatherTempType = weatherTempType;
        this.weatherCity = weatherCity;
        this.elementColor = elementColor;
        this.elementShadowUse = elementShadowUse;
        this.backgroundColor2 = backgroundColor2;
        this.backgroundColor3 = backgroundColor3;
        this.searchType = searchType;
        this.searchApp = searchApp;
        this.voiceSearchType = voiceSearchType;
    }

    /**
     * Leaves every field at its Java default for fromJSON to fill; fillFromJSON assigns most of
     * them, but dateApp, weatherCity and searchApp stay null when their keys are missing.
     */
    protected BackOutShadIconsBarStyle() {
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Parent keys go in first; the keys added below share the same object, so a matching key
        // name would overwrite the parent's value.
        JSONObject json = super.toJSON();
        // The current version is always written, so data saved here is read back through the else
        // branch of every version check.
        json.put(VERSION_PARAM, VERSION);
        json.put("leftIconDisplayLastUsedSearch", leftIconDisplayLastUsedSearch);
        // Enums are stored by constant name and read back with valueOf, so renaming a constant
        // makes old saved data fail to load.
        json.put("barType", barType.toString());
        json.put("barSide", barSide.toString());
        json.put("sideBackgroundUse", sideBackgroundUse);
        json.put("sideBackgroundColor", sideBackgroundColor);
        json.put("sideOutlineUse", sideOutlineUse);
        json.put("sideOutlineColor", sideOutlineColor);
        json.put("sideOutlineWidth", sideOutlineWidth);
        json.put("dateUse", dateUse);
        json.put("dateColor", dateColor);
        json.put("dateShadowUse", dateShadowUse);
        json.put("dateShadowColor", dateShadowColor);
        // Both keys are written only when an app is set; fillFromJSON needs both present to
        // rebuild it.
        if (dateApp != null) {
            json.put("dateAppId", dateApp.id);
            json.put("dateAppTitle", dateApp.title);
        }
        // If dateFormat is null, Android's JSONObject.put removes the key, and fillFromJSON then
        // falls back to its default pattern.
        json.put("dateFormat", dateFormat);
        json.put("weatherMode", weatherMode.toString());
        json.put("weatherColor", weatherColor);
        json.put("weatherTempType", weatherTempType.toString());
        // weatherCity is optional and stored like dateApp: both keys or neither.
        if (weatherCity != null) {
            json.put("weatherCityId", weatherCity.id);
            json.put("weatherCityTitle", weatherCity.title);
        }
        json.put("elementColor", elementColor);
        json.put("elementShadowUse", elementShadowUse);
        json.put("backgroundColor2", backgroundColor2);
        json.put("backgroundColor3", backgroundColor3);
        json.put("searchType", searchType.toString());
        // Same both-or-neither pairing, but read back only when the saved version is 2 or higher.
        if (searchApp != null) {
            json.put("searchAppId", searchApp.id);
            json.put("searchAppTitle", searchApp.title);
        }
        json.put("voiceSearchType", voiceSearchType.toString());
        return json;
    }

    @Override
    protected void fillFromJSON(JSONObject json) throws JSONException {
        // Parent fields are read first from the same object.
        super.fillFromJSON(json);
        // Data with no version key counts as version 0, so every gated group below takes its
        // default; for example, version 6 data reads the side, search, date, voice search and
        // element colour keys but defaults date shadow (7), weather (8), date format (9) and
        // leftIconDisplayLastUsedSearch (10).
        int version = json.has(VERSION_PARAM) ? json.getInt(VERSION_PARAM) : 0;
        if (version < 1) {
            barType = Defaults.WIDGET_TYPE;
            barSide = Defaults.WIDGET_SIDE;
            sideBackgroundUse = false;
            sideBackgroundColor = Defaults.WIDGET_SIDE_BACKGROUND_COLOR;
            sideOutlineUse = false;
            sideOutlineColor = Color.BLUE;
            sideOutlineWidth = Defaults.WIDGET_SIDE_OUTLINE_WIDTH;
        } else {
            // valueOf throws IllegalArgumentException, not JSONException, when the saved name
            // matches no constant.
            barType = BarType.valueOf(json.getString("barType"));
            barSide = BarSide.valueOf(json.getString("barSide"));
            sideBackgroundUse = json.getBoolean("sideBackgroundUse");
            sideBackgroundColor = json.getInt("sideBackgroundColor");
            sideOutlineUse = json.getBoolean("sideOutlineUse");
            sideOutlineColor = json.getInt("sideOutlineColor");
            sideOutlineWidth = json.getInt("sideOutlineWidth");
        }
        if (version < 2) {
            searchType = Defaults.WIDGET_SEARCH_TYPE;
            searchApp = null;
        } else {
            searchType = SearchType.valueOf(json.getString("searchType"));
            // searchApp is assigned only when both keys exist; otherwise it keeps its previous
            // value, which is null for an instance made by fromJSON.
            if (json.has("searchAppId") && json.has("searchAppTitle")) {
                searchApp = new TitleAndId(json.getString("searchAppId"), json.getString("searchAppTitle"));
            }
        }
        if (version < 3) {
            dateUse = true;
            dateColor = Color.WHITE;
        } else {
            dateUse = json.getBoolean("dateUse");
            dateColor = json.getInt("dateColor");
        }
        // No version gate: dateApp and weatherCity are read at any version whenever both of their
        // keys are present.
        if (json.has("dateAppId") && json.has("dateAppTitle")) {
            dateApp = new TitleAndId(json.getString("dateAppId"), json.getString("dateAppTitle"));
        }
        if (json.has("weatherCityId") && json.has("weatherCityTitle")) {
            weatherCity = new TitleAndId(json.getString("weatherCityId"), json.getString("weatherCityTitle"));
        }
        // No group is gated on version 4, so version 3 and version 4 data load the same way.
        if (version < 5) {
            voiceSearchType = Defaults.WIDGET_VOICE_SEARCH_TYPE;
        } else {
            voiceSearchType = VoiceSearchType.valueOf(json.getString("voiceSearchType"));
        }
        if (version < 6) {
            elementColor = Color.WHITE;
            elementShadowUse = true;
            backgroundColor2 = Defaults.WIDGET_BACKGROUND2_COLOR;
            backgroundColor3 = Defaults.WIDGET_BACKGROUND3_COLOR;
        } else {
            elementColor = json.getInt("elementColor");
            elementShadowUse = json.getBoolean("elementShadowUse");
            backgroundColor2 = json.getInt("backgroundColor2");
            backgroundColor3 = json.getInt("backgroundColor3");
        }
        if (version < 7) {
            dateShadowUse = true;
            dateShadowColor = Defaults.WIDGET_DATE_SHADOW_COLOR;
        } else {
            dateShadowUse = json.getBoolean("dateShadowUse");
            dateShadowColor = json.getInt("dateShadowColor");
        }
        if (version < 8) {
            weatherMode = Defaults.WIDGET_WEATHER_MODE;
            weatherColor = Color.WHITE;
            weatherTempType = Defaults.WIDGET_WEATHER_TEMP_TYPE;
        } else {
            weatherMode = WeatherMode.valueOf(json.getString("weatherMode"));
            weatherColor = json.getInt("weatherColor");
            weatherTempType = WeatherTempType.valueOf(json.getString("weatherTempType"));
        }
        // Also falls back when the key is absent, which is the case when dateFormat was null at
        // save time.
        if (version < 9 || !json.has("dateFormat")) {
            dateFormat = "'LLLL' d\nEEEE, yyyy";
        } else {
            dateFormat = json.getString("dateFormat");
        }
        if (version < 10) {
            leftIconDisplayLastUsedSearch = false;
        } else {
            leftIconDisplayLastUsedSearch = json.getBoolean("leftIconDisplayLastUsedSearch");
        }
    }

    /**
     * Reads JSON written by toJSON at any version up to the current one; throws JSONException if a
     * key required by the stored version is missing.
     */
    public static BackOutShadIconsBarStyle fromJSON(JSONObject json) throws JSONException {
        BackOutShadIconsBarStyle boosi = new BackOutShadIconsBarStyle();
        boosi.fillFromJSON(json);
        return boosi;
    }

}
