/*
 * Builds the ready-to-draw content of one sided bar: colours and outline values copied from a
 * BackOutShadIconsBarStyle, plus the left icon bitmap, a date string and optional weather text and
 * icon. The settings constructor first copies plain values through the field constructor with
 * icon, date and weather left null. It then fills them in order: icon, weather, then date, whose
 * layout depends on whether weather is on. With test set, a built-in sample reading and sample
 * city replace saved weather data. recycle frees both bitmaps.
 */
package com.pririrex.csbw.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.pririrex.csbw.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BackOutShadSidedBitmap extends BackOutShad {
    private static final String TAG = BackOutShadSidedBitmap.class.getSimpleName();

    public BarSide side;
    public boolean sideBackgroundUse;
    public int sideBackgroundColor;
    public boolean sideOutlineUse;
    public int sideOutlineColor;
    public int sideOutlineWidth;
    public Bitmap icon;
    public boolean iconIsWide;
    public boolean iconDrawMax;
    public int dateColor;
    public boolean dateShadowUse;
    public int dateShadowColor;
    public String date;
    public String weather;
    public int weatherColor;
    public Bitmap weatherIcon;

    public BackOutShadSidedBitmap(boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor,
                                  int outlineWidth, boolean shadowUse, int shadowColor,
                                  Bitmap icon, boolean iconIsWide, BarSide side, boolean sideBackgroundUse,
                                  int sideBackgroundColor, boolean sideOutlineUse, int sideOutlineColor,
                                  int sideOutlineWidth, String date, int dateColor, boolean dateShadowUse, int dateShadowColor,
                                  String weather, Bitmap weatherIcon, int weatherColor) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth, shadowUse, shadowColor);
        this.icon = icon;
        this.iconIsWide = iconIsWide;
        this.side = side;
        this.sideBackgroundUse = sideBackgroundUse;
        this.sideBackgroundColor = sideBackgroundColor;
        this.sideOutlineUse = sideOutlineUse;
        this.sideOutlineColor = sideOutlineColor;
        this.sideOutlineWidth = sideOutlineWidth;
        this.date = date;
        this.dateColor = dateColor;
        this.dateShadowUse = dateShadowUse;
        this.dateShadowColor = dateShadowColor;
        this.weather = weather;
        this.weatherIcon = weatherIcon;
        this.weatherColor = weatherColor;
    }

    /**
     * Only the left icon settings are used here; the right icon settings are not read, and icon
     * may be null.
     */
    public BackOutShadSidedBitmap(Context c, BackOutShadIconsBarStyle settings, DrawerIcon icon, boolean test) {
        this(settings.backgroundUse, settings.backgroundColor, settings.outlineUse, settings.outlineColor, settings.outlineWidth,
                settings.shadowUse, settings.shadowColor, null, false, settings.barSide, settings.sideBackgroundUse,
                settings.sideBackgroundColor, settings.sideOutlineUse, settings.sideOutlineColor, settings.sideOutlineWidth,
                null, settings.dateColor, settings.dateShadowUse, settings.dateShadowColor, null, null, settings.weatherColor);

        if (settings.leftIconUse) {
            Bitmap bitmap;
            // A DrawerIcon without a path is drawn from its type and tinted only when
            // leftIconColor is non-zero, so 0 means no tint; one with a path reuses its preloaded
            // bitmap as is.
            if (icon != null) {
                if (TextUtils.isEmpty(icon.iconPath)) {
                    boolean colorIcon = settings.leftIconColor != 0;
                    bitmap = Utils.getDrawerIconBitmap(c, icon.type, colorIcon);
                    if (colorIcon) {
                        bitmap = Utils.applyColorToIcon(bitmap, settings.leftIconColor, true);
                    }
                } else {
                    // The same Bitmap object is kept, so recycle later recycles the DrawerIcon's
                    // bitmap too.
                    bitmap = icon.icon;
                }
            } else {
                // Without a DrawerIcon, the bitmap comes from the settings' icon type or custom
                // file.
                bitmap = Utils.getColoredBigBitmapByIcon(c, settings.leftIcon, settings.leftIconCustomFile,
                        settings.leftIconColor);
            }
            this.icon = bitmap;
            // Set only for a custom icon with a file name; iconIsWide comes from the icon type
            // alone.
            this.iconDrawMax = settings.leftIcon == IconType.CUSTOM && !TextUtils.isEmpty(settings.leftIconCustomFile);
            this.iconIsWide = Utils.iconIsWide(settings.leftIcon);
        }

        if (settings.weatherMode != WeatherMode.OFF) {
            // The sample reading's id matches the sample city id "0", so the id check below passes
            // in test mode.
            String weatherData = test ? "{\"id\":0,\"main\":{\"temp\":298.15},\"weather\":[{\"icon\":\"01d\"}]}" : PrefManager.getInstance().getWeatherData();
            try {
                TitleAndId widgetWeatherCity = test ? new TitleAndId("0", "Weather Test") : PrefManager.getInstance().getWidgetWeatherCity();
                if (widgetWeatherCity != null) {
                    // weather data older than one day is ignored
                    if (test || System.currentTimeMillis() - PrefManager.getInstance().getWeatherDataUpdated() <= Defaults.WEATHER_DATA_IS_ACTUAL_WITHIN) {
                        JSONObject json = new JSONObject(weatherData);
                        int id = json.getInt("id");
                        // Weather is shown only when the data belongs to the saved city; a
                        // non-numeric city id throws NumberFormatException, and only JSONException
                        // is caught below.
                        if (Integer.parseInt(widgetWeatherCity.id) == id) {
                            double tempK = json.getJSONObject("main").getDouble("temp");
                            double temp = settings.weatherTempType == WeatherTempType.FAHRENHEIT ? Utils.kelvinToFahrenheit(tempK) : Utils.kelvinToCelsius(tempK);
                            // The temperature is rounded to the nearest whole degree, e.g. 24.6
                            // becomes 25, and the short unit label from resources follows the
                            // degree sign.
                            this.weather = String.format(Locale.getDefault(), "%d°%s", Math.round(temp), c.getResources().getString(settings.weatherTempType == WeatherTempType.FAHRENHEIT ? R.string.fahrenheit_short : R.string.centigrade_short));
                            String iconName = json.getJSONArray("weather").getJSONObject(0).getString("icon");
                            Bitmap w = Utils.getWeatherIcon(c, iconName);
                            // weatherIcon stays null when no icon is found for the name or when
                            // weatherColor is 0, even though the weather text is already set.
                            if (w != null && settings.weatherColor != 0) {
                                this.weatherIcon = Utils.applyColorToIcon(w, settings.weatherColor, true);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // On a parse error, fields set before the failure are kept, so weather text can
                // exist without an icon.
                Log.e(TAG, "Can't parse and prepare weather information.", e);
            }
        }

        if (settings.dateUse) {
            Date dateT = new Date(System.currentTimeMillis());
            // With weather on, the configured dateFormat is ignored and a fixed weekday, month and
            // day layout is built.
            if (settings.weatherMode != WeatherMode.OFF) {
                SimpleDateFormat formatWeekDay = new SimpleDateFormat("EEEE", Locale.getDefault());
                String weekDay = formatWeekDay.format(dateT);
                // Capitalises only the first letter and lowercases the rest; the name must be
                // non-empty for substring to work.
                weekDay = weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1).toLowerCase();
                SimpleDateFormat formatMonth = new SimpleDateFormat("LLLL", Locale.getDefault());
                String month = formatMonth.format(dateT);
                month = month.substring(0, 1).toUpperCase() + month.substring(1).toLowerCase();
                // Weekday and month are inserted as quoted literals so their letters are not read
                // as pattern letters; for example, the pattern 'Monday', 'March' d formats to
                // Monday, March 3.
                SimpleDateFormat formatResultDate = new SimpleDateFormat(String.format("'%s', '%s' d", weekDay, month), Locale.getDefault());
                this.date = formatResultDate.format(dateT);
            } else {
                this.date = Utils.formatDate(settings.dateFormat, dateT);
            }
        }
    }

    /**
     * Frees the left icon and weather icon bitmaps, skipping null ones; neither bitmap can be
     * drawn afterwards.
     */
    public void recycle() {
        if (this.icon != null) {
            this.icon.recycle();
        }
        if (this.weatherIcon != null) {
            this.weatherIcon.recycle();
        }
    }
}
