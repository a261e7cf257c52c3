/*
 * Static helpers for a home-screen search bar widget app, grouped by the section banners: widget
 * refresh, bar and icon bitmap painting, file and stream I/O, view animation, store links, weather
 * work scheduling and download, and locale override. Bar and icon methods pick a style helper or
 * drawable resource from an enum, paint through BarPainter, and often tint the result with
 * tintBitmap. Preference-driven methods read the shared PrefManager singleton, and updateLocale
 * changes the process default Locale, which later affects formatDate. Many icon methods take a
 * recycleOld flag or recycle their inputs, so callers must not touch a bitmap after passing it to
 * a recycling call.
 */
package com.pririrex.csbw.classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import androidx.documentfile.provider.DocumentFile;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.pririrex.csbw.R;
import com.pririrex.csbw.providers.SearchBarWidgetProvider;
import com.pririrex.csbw.providers.SearchBarWidgetProvider_4x1;
import com.pririrex.csbw.workers.WeatherUpdateWorker;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static methods and constants, so it is used directly and never instantiated for
 * state.
 */
public class Utils {
    /**
     * Log tag for the weather download error in updateWeatherData.
     */
    private static final String TAG = "Utils";

    /**
     * Opaque light gray ARGB outline shared by the color swatches and icon preview rectangles, so
     * both kinds of tile look alike.
     */
    private static final int RECT_OUTLINE_COLOR = 0xFFCCCCCC;
    /**
     * Outline width in raw pixels, not dp, so its size on screen changes with display density.
     */
    private static final int RECT_OUTLINE_WIDTH_PX = 4;

    /**
     * Uses the system display metrics instead of a context's, so per-context configuration
     * overrides are ignored.
     */
    public static float dpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Divides by densityDpi over the 160 dpi baseline; for example at 480 dpi the factor is 3, so
     * 30 px gives 10 dp.
     */
    public static float pixelToDp(float px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Collects ids from both widget providers and sends one ACTION_APPWIDGET_UPDATE broadcast that
     * carries all of them; returns false without sending anything when neither provider has
     * instances.
     */
    public static boolean updateAllWidgets(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, SearchBarWidgetProvider.class));
        int[] appWidgetIds3x1 = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, SearchBarWidgetProvider_4x1.class)
        );
        // Concatenates the two id arrays: ids of the first provider come first, followed by those
        // of the 4x1 provider.
        int[] allWidgetIds = new int[appWidgetIds.length + appWidgetIds3x1.length];
        System.arraycopy(appWidgetIds, 0, allWidgetIds, 0, appWidgetIds.length);
        System.arraycopy(appWidgetIds3x1, 0, allWidgetIds,
                appWidgetIds.length, appWidgetIds3x1.length);

        if (allWidgetIds.length == 0) {
            return false;
        } else {
            // The broadcast is addressed to SearchBarWidgetProvider only, even though the extra
            // also lists ids owned by the 4x1 provider.
            Intent wIntent = new Intent(context, SearchBarWidgetProvider.class);
            wIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            wIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            context.sendBroadcast(wIntent);
            return true;
        }
    }

    /**
     * Asks the widget manager for the ids of both providers and returns true if either provider
     * has at least one placed widget; shouldStartWeatherUpdater relies on this.
     */
    public static boolean hasWidgets(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, SearchBarWidgetProvider.class));
        int[] appWidgetIds3x1 = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, SearchBarWidgetProvider_4x1.class));
        return appWidgetIds.length > 0 || appWidgetIds3x1.length > 0;
    }

    /**
     * Posts the work on the view's own message queue, so it runs on the UI thread after the delay
     * and uses whatever window token the view has at that moment.
     */
    public static void hideShowKeyboardDelayed(final View view, long delay, final boolean show) {
        // Show or hide keyboard after the delay.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) view.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Show passes the view itself to the input method manager, while hide uses the
                // view's window token, so hiding only works once the view is attached to a window.
                if (show)
                    imm.showSoftInput(view, 0);
                else
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }, delay);
    }

    /**
     * Builds the key at run time from literal pieces: appends the digit that 5 minus the integer
     * square root of 16 gives, appends a fixed fragment, then replaces one fixed fragment before
     * adding the suffix.
     */
    public static String devKey() {
        String key = "1HighR";
        key += String.valueOf(5 - (int) Math.sqrt(16));
        key += "AB5";

        // Of the two branches, only the one that fires when the text has no "Low" changes the key
        // built above.
        if (key.contains("Upper")) {
            key = key.replace("Upper", "Lower");
        } else if (!key.contains("Low")) {
            key = key.replace("High", "Low");
        }
        key += "FI";
        return key;
    }

    // =====================================================================
    // Bars
    // =====================================================================

    public static Bitmaps3 drawBarParts(Context context, int width, int height, BackOutShadIconsBarStyle widgetStyle, DrawerIcon voiceIcon) {
        // A zero width or height returns null before any helper bitmaps are allocated.
        if (width == 0 || height == 0) return null;

        Bitmaps3 bitmaps3;
        // Each bar type maps to a different helper class that owns the background, outline, shadow
        // and icon bitmaps; FLAT and ROUNDED share one helper, and unknown types throw.
        switch (widgetStyle.barType) {
            case RECTANGLE: {
                BackOutShadBitmaps bitmaps = new BackOutShadBitmaps(context, widgetStyle, voiceIcon);
                bitmaps3 = BarPainter.drawRectParts(width, height, bitmaps, false);
                // The helper is recycled straight after painting, so the returned parts must not
                // depend on the helper's own bitmaps.
                bitmaps.recycle();
                break;
            }
            case NEXUS: {
                BackOutShadSidedBitmap backOutShadSidedBitmap = new BackOutShadSidedBitmap(
                        context, widgetStyle, voiceIcon, false
                );
                bitmaps3 = BarPainter.drawRectParts(width, height, backOutShadSidedBitmap, false);
                backOutShadSidedBitmap.recycle();
                break;
            }
            case FLAT:
            case ROUNDED: {
                BackOutShadBitmapsElement backOutShadBitmapsElement =
                        new BackOutShadBitmapsElement(context, widgetStyle, voiceIcon);
                bitmaps3 = BarPainter.drawRectParts(width, height, backOutShadBitmapsElement, false);
                backOutShadBitmapsElement.recycle();
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't draw bar %s", widgetStyle.barType));
            }
        }
        return bitmaps3;
    }

    /**
     * Paints the whole bar as one bitmap without a voice icon; useDP reaches only the NEXUS
     * helper, and the other types ignore it.
     */
    public static Bitmap drawBar(Context context, int width, int height, BackOutShadIconsBarStyle widgetStyle, boolean useDP) {
        if (width == 0 || height == 0) return null;

        Bitmap fullPic;
        switch (widgetStyle.barType) {
            case RECTANGLE: {
                BackOutShadBitmaps bitmaps = new BackOutShadBitmaps(context, widgetStyle, null);
                fullPic = BarPainter.drawRect(width, height, bitmaps);
                bitmaps.recycle();
                break;
            }
            case NEXUS: {
                BackOutShadSidedBitmap backOutShadSidedBitmap = new BackOutShadSidedBitmap(
                        context, widgetStyle, null, useDP
                );
                fullPic = BarPainter.drawRect(width, height, backOutShadSidedBitmap);
                backOutShadSidedBitmap.recycle();
                break;
            }
            case FLAT:
            case ROUNDED: {
                BackOutShadBitmapsElement backOutShadBitmapsElement =
                        new BackOutShadBitmapsElement(context, widgetStyle, null);
                fullPic = BarPainter.drawRect(width, height, backOutShadBitmapsElement);
                backOutShadBitmapsElement.recycle();
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't draw bar %s", widgetStyle.barType));
            }
        }
        return fullPic;
    }

    /**
     * Text-style bar variant; any non-positive size returns null, then the text helper is painted
     * and recycled.
     */
    public static Bitmap drawBar(Context context, int width, int height, BackOutShadIconsMainBgText barStyleText) {
        if (width <= 0 || height <= 0) return null;
        BackOutShadBitmapsText backOutShadBitmapsText = new BackOutShadBitmapsText(context, barStyleText, null);
        Bitmap fullPic = BarPainter.drawRect(width, height, backOutShadBitmapsText);
        backOutShadBitmapsText.recycle();
        return fullPic;
    }

    /**
     * Paints a plain drawer background using only the drawer icon style, recycling the helper
     * after painting.
     */
    public static Bitmap drawBar(Context context, int width, int height, BackOutDrawerIcon backOutDrawerIcon) {
        if (width <= 0 || height <= 0) return null;
        BackOutShadBitmaps backOutShadBitmaps = new BackOutShadBitmaps(context, backOutDrawerIcon);
        Bitmap fullPic = BarPainter.drawRect(width, height, backOutShadBitmaps);
        backOutShadBitmaps.recycle();
        return fullPic;
    }

    /**
     * Grid variant that hands the icon list to the grid helper so the painter lays the drawer
     * icons out inside the background.
     */
    public static Bitmap drawBar(Context context, int width, int height, BackOutDrawerIcon backOutDrawerIcon,
                                 List<DrawerIcon> drawerIconList) {
        if (width <= 0 || height <= 0) return null;
        BackOutShadBitmapsGrid backOutShadBitmaps = new BackOutShadBitmapsGrid(context, backOutDrawerIcon, drawerIconList);
        Bitmap fullPic = BarPainter.drawRect(width, height, backOutShadBitmaps);
        backOutShadBitmaps.recycle();
        return fullPic;
    }

    // =====================================================================
    // Icons
    // =====================================================================

    public static Bitmap getDrawerIcon(Context context, BackOutDrawerIcon backOutDrawerIcon, Bitmap icon, int scale) {
        // Produces a square bitmap the size of drawer_icon_size; the icon is inset by
        // drawer_icon_margin and scaled by the given scale value.
        Resources resources = context.getResources();
        int width = resources.getDimensionPixelSize(R.dimen.drawer_icon_size);
        int iconMargin = resources.getDimensionPixelSize(R.dimen.drawer_icon_margin);
        BackOutIcon backOutIcon = new BackOutIcon(backOutDrawerIcon, icon, iconMargin, scale);
        // Background and outline are switched off so only the icon itself is painted onto a
        // transparent square.
        backOutIcon.backgroundUse = false;
        backOutIcon.outlineUse = false;
        return BarPainter.drawRect(width, width, backOutIcon);
    }

    /**
     * Draws a square color swatch of color_icon_size filled with the color and framed with the
     * shared light gray outline.
     */
    public static Bitmap getColorRect(Context context, int color) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.color_icon_size);
        BackOut backOut = new BackOut(true, color, true, RECT_OUTLINE_COLOR, RECT_OUTLINE_WIDTH_PX);
        return BarPainter.drawRect(size, size, backOut);
    }

    /**
     * Decodes and tints the icon for the type, then frames it on the background color that
     * getBackColorByIcon chooses for that type.
     */
    public static Bitmap getIconRect(Context context, IconType iconType) {
        Bitmap bitmap = getBitmapByIcon(context, iconType);
        return getIconRect(context, bitmap, getBackColorByIcon(iconType));
    }

    /**
     * Same as the IconType variant, but the bitmap and background come from the icon theme.
     */
    public static Bitmap getIconRect(Context context, IconTheme iconTheme) {
        Bitmap bitmap = getBitmapByIcon(context, iconTheme);
        return getIconRect(context, bitmap, getBackColorByIcon(iconTheme));
    }

    /**
     * Builds a color_icon_size square with a filled background, the shared outline, and the bitmap
     * inset by rect_icon_margin.
     */
    public static Bitmap getIconRect(Context context, Bitmap bitmap, int bcColor) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.color_icon_size);
        int bitmapMargin = context.getResources().getDimensionPixelSize(R.dimen.rect_icon_margin);

        BackOutIcon backOutIcon = new BackOutIcon(true, bcColor, true,
                RECT_OUTLINE_COLOR, RECT_OUTLINE_WIDTH_PX, bitmap, bitmapMargin, 100);
        return BarPainter.drawRect(size, size, backOutIcon);
    }

    /**
     * Bundles the enum's toString as an id with the framed preview bitmap and the localized title,
     * so a picker can list icon types.
     */
    public static IconAndTitle getIconAndTitle(Context context, IconType iconType) {
        return new IconAndTitle(
                iconType.toString(),
                getIconRect(context, iconType),
                getTitleByIcon(context, iconType)
        );
    }

    /**
     * Theme counterpart of the IconType bundle, built the same way.
     */
    public static IconAndTitle getIconAndTitle(Context context, IconTheme iconTheme) {
        return new IconAndTitle(
                iconTheme.toString(),
                getIconRect(context, iconTheme),
                getTitleByIcon(context, iconTheme)
        );
    }

    /**
     * Maps icon types to small drawables; every color variant of one shape shares the same colored
     * drawable because the variant color is applied later by applyIconType.
     */
    public static int getResIdByIcon(IconType iconType) {
        int resId;
        switch (iconType) {
            case G_COLOR:
            case G_WHITE:
            case G_BLACK:
            case G_GRAY:
            case G_LIGHT_GRAY: {
                resId = R.drawable.google_g_color;
                break;
            }
            case G_LINES: {
                resId = R.drawable.google_g_lines;
                break;
            }
            case LOGO_COLOR:
            case LOGO_WHITE:
            case LOGO_BLACK:
            case LOGO_GRAY:
            case LOGO_LIGHT_GRAY: {
                resId = R.drawable.google_logo_color;
                break;
            }
            case LOGO_LINES: {
                resId = R.drawable.google_logo_lines;
                break;
            }
            case MAGNIFIER: {
                resId = R.drawable.magnifier;
                break;
            }
            case MIC_COLOR:
            case MIC_WHITE:
            case MIC_BLACK:
            case MIC_GRAY:
            case MIC_LIGHT_GRAY: {
                resId = R.drawable.microphone_color;
                break;
            }
            case MIC_LINES: {
                resId = R.drawable.microphone_lines;
                break;
            }
            case MIC_ASSISTANT: {
                resId = R.drawable.microphone_assistant;
                break;
            }
            // CUSTOM maps to the edit drawable, which is what shows when no custom image can be
            // loaded.
            case CUSTOM: {
                resId = R.drawable.edit;
                break;
            }
            // Reached only by an enum constant not listed above, which throws instead of returning
            // a wrong resource.
            default: {
                throw new RuntimeException(String.format("Can't find res id by icon %s", iconType));
            }
        }
        return resId;
    }

    /**
     * Mirrors getResIdByIcon with the _big drawables; CUSTOM still uses the same edit drawable in
     * both sizes.
     */
    public static int getBigResIdByIcon(IconType iconType) {
        int resId;
        switch (iconType) {
            case G_COLOR:
            case G_WHITE:
            case G_BLACK:
            case G_GRAY:
            case G_LIGHT_GRAY: {
                resId = R.drawable.google_g_color_big;
                break;
            }
            case G_LINES: {
                resId = R.drawable.google_g_lines_big;
                break;
            }
            case LOGO_COLOR:
            case LOGO_WHITE:
            case LOGO_BLACK:
            case LOGO_GRAY:
            case LOGO_LIGHT_GRAY: {
                resId = R.drawable.google_logo_color_big;
                break;
            }
            case LOGO_LINES: {
                resId = R.drawable.google_logo_lines_big;
                break;
            }
            case MAGNIFIER: {
                resId = R.drawable.magnifier_big;
                break;
            }
            case MIC_COLOR:
            case MIC_WHITE:
            case MIC_BLACK:
            case MIC_GRAY:
            case MIC_LIGHT_GRAY: {
                resId = R.drawable.microphone_color_big;
                break;
            }
            case MIC_LINES: {
                resId = R.drawable.microphone_lines_big;
                break;
            }
            case MIC_ASSISTANT: {
                resId = R.drawable.microphone_assistant_big;
                break;
            }
            case CUSTOM: {
                resId = R.drawable.edit;
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't find res big id by icon %s", iconType));
            }
        }
        return resId;
    }

    /**
     * Decodes the small drawable for the type and tints it for its color variant; the decoded
     * original is recycled whenever tinting happens.
     */
    public static Bitmap getBitmapByIcon(Context context, IconType iconType) {
        int resId = Utils.getResIdByIcon(iconType);
        return getBitmapByIcon(context, resId, iconType);
    }

    /**
     * Big-resource counterpart that takes the same decode-and-tint path.
     */
    public static Bitmap getBigBitmapByIcon(Context context, IconType iconType) {
        int bitmapResId = getBigResIdByIcon(iconType);
        return getBitmapByIcon(context, bitmapResId, iconType);
    }

    /**
     * Shared step: decodes the resource and applies the type's variant color with recycleOld true,
     * so the decoded bitmap is freed when a tinted copy replaces it.
     */
    public static Bitmap getBitmapByIcon(Context context, int resId, IconType iconType) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return applyIconType(bitmap, iconType, true);
    }

    public static Bitmap getBitmapByIcon(Context context, IconTheme iconTheme) {
        int resId;
        Bitmap result;
        // Every theme except COLOR starts from the black G drawable, which tinting then turns into
        // white, black or gray; COLOR keeps the colored drawable untouched.
        boolean darkTheme = iconTheme != IconTheme.COLOR;

        switch (iconTheme) {
            case COLOR:
            case WHITE:
            case BLACK:
            case GRAY:
            case LIGHT_GRAY: {
                resId = darkTheme ? R.drawable.google_g_black : R.drawable.google_g_color;
                result = BitmapFactory.decodeResource(context.getResources(), resId);
                result = applyIconTheme(result, iconTheme, true);
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't find bitmap by icon theme %s", iconTheme));
            }
        }
        return result;
    }

    /**
     * Returns null when the drawer icon has no bitmap loaded yet, so prepareDrawerIcon must run
     * first.
     */
    public static Bitmap getBitmapDrawerIcon(Context context, BackOutDrawerIcon backOutDrawerIcon, DrawerIcon icon) {
        if (icon.icon != null) {
            Bitmap newIcon;
            newIcon = getDrawerIcon(context, backOutDrawerIcon, icon.icon, icon.scale);

            // App icons and icons loaded from a custom image path keep their own colors; other
            // built-in icons are tinted only when the style sets a non-zero icon color.
            if (icon.type != DrawerIconType.APP) {
                if (backOutDrawerIcon.iconColor != 0 && TextUtils.isEmpty(icon.iconPath)) {
                    newIcon = applyColorToIcon(newIcon, backOutDrawerIcon.iconColor, true);
                }
            }
            return newIcon;
        }
        return null;
    }

    /**
     * Decodes the resource and returns a white silhouette of it; the decoded bitmap is recycled,
     * so only the tinted copy is left.
     */
    public static Bitmap getWhitedIcon(Context context, int resId) {
        return applyColorToIcon(BitmapFactory.decodeResource(context.getResources(), resId),
                Color.WHITE, true);
    }

    /**
     * Black counterpart of getWhitedIcon, with the same decode, tint and recycle steps.
     */
    public static Bitmap getBlackedIcon(Context context, int resId) {
        return applyColorToIcon(BitmapFactory.decodeResource(context.getResources(), resId),
                Color.BLACK, true);
    }

    /**
     * Variants that keep their drawn colors return the same bitmap instance and do not recycle it,
     * even when recycleOld is true; only tinted variants produce a new bitmap.
     */
    public static Bitmap applyIconType(Bitmap bitmap, IconType iconType, boolean recycleOld) {
        int color;
        switch (iconType) {
            case G_COLOR:
            case G_LINES:
            case LOGO_COLOR:
            case LOGO_LINES:
            case MAGNIFIER:
            case MIC_COLOR:
            case MIC_LINES:
            case MIC_ASSISTANT:
            // These types keep the drawable's own colors, so no tint is applied.
            case CUSTOM: {
                return bitmap;
            }
            case G_WHITE:
            case LOGO_WHITE:
            case MIC_WHITE: {
                color = Color.WHITE;
                break;
            }
            case G_BLACK:
            case LOGO_BLACK:
            case MIC_BLACK: {
                color = Color.BLACK;
                break;
            }
            case G_GRAY:
            case LOGO_GRAY:
            case MIC_GRAY: {
                color = Color.GRAY;
                break;
            }
            case G_LIGHT_GRAY:
            case LOGO_LIGHT_GRAY:
            case MIC_LIGHT_GRAY: {
                color = Color.LTGRAY;
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't apply icon type %s to icon", iconType));
            }
        }
        // Tints with the chosen color and frees the input if asked; for example G_GRAY gives a
        // gray silhouette of the colored G.
        return applyColorToIcon(bitmap, color, recycleOld);
    }

    /**
     * For a CUSTOM type with a non-empty path, tries to decode the user's image from app-private
     * storage at about custom_icon_size; on any failure or for other types it falls back to the
     * built-in icon.
     */
    public static Bitmap getColoredBitmapByIcon(Context context, IconType iconType, String resolveCustomIconPath,
                                                int iconColor) {
        Bitmap result = null;
        // An empty or null path is treated the same as a non-custom type, so the built-in edit
        // drawable is used.
        boolean isCustomPath = iconType == IconType.CUSTOM && !TextUtils.isEmpty(resolveCustomIconPath);

        if (isCustomPath) {
            FileInputStream fInputStream = null;
            try {
                int targetSize = context.getResources().getDimensionPixelSize(R.dimen.custom_icon_size);
                fInputStream = context.openFileInput(resolveCustomIconPath);
                // The upward-biased sampler keeps the decoded image at least as large as the
                // target in most cases, so later scaling mostly shrinks it instead of enlarging
                // it.
                result = decodeSampledUpBitmapFromStream(fInputStream, targetSize, targetSize);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fInputStream != null) {
                    try {
                        fInputStream.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        }

        if (result == null) {
            result = getBitmapByIcon(context, iconType);
        }
        // A color of 0 means no override; any other value tints the icon and recycles the untinted
        // bitmap.
        if (iconColor != 0) {
            result = applyColorToIcon(result, iconColor, true);
        }

        return result;
    }

    /**
     * Big-size twin of getColoredBitmapByIcon: decodes at custom_icon_big_size and falls back to
     * the big built-in resource.
     */
    public static Bitmap getColoredBigBitmapByIcon(Context context, IconType iconType, String resolveCustomIconPath,
                                                   int iconColor) {
        Bitmap result = null;
        boolean isCustomPath = iconType == IconType.CUSTOM && !TextUtils.isEmpty(resolveCustomIconPath);

        if (isCustomPath) {
            FileInputStream fInputStream = null;
            try {
                int targetSize = context.getResources().getDimensionPixelSize(R.dimen.custom_icon_big_size);
                fInputStream = context.openFileInput(resolveCustomIconPath);
                result = decodeSampledUpBitmapFromStream(fInputStream, targetSize, targetSize);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fInputStream != null) {
                    try {
                        fInputStream.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        }

        if (result == null) {
            result = getBigBitmapByIcon(context, iconType);
        }
        if (iconColor != 0) {
            result = applyColorToIcon(result, iconColor, true);
        }

        return result;
    }

    /**
     * Decodes the theme icon, then tints it when a non-zero override color is given, recycling the
     * intermediate bitmap.
     */
    public static Bitmap getColoredBitmapByIcon(Context context, IconTheme iconTheme, int iconColor) {
        Bitmap result = getBitmapByIcon(context, iconTheme);
        if (iconColor != 0) {
            result = applyColorToIcon(result, iconColor, true);
        }

        return result;
    }

    /**
     * COLOR returns the same bitmap untouched and unrecycled; the other themes map to fixed
     * platform colors and go through applyColorToIcon.
     */
    public static Bitmap applyIconTheme(Bitmap bitmap, IconTheme iconTheme, boolean recycleOld) {
        int color;
        switch (iconTheme) {
            case COLOR: {
                return bitmap;
            }
            case WHITE: {
                color = Color.WHITE;
                break;
            }
            case BLACK: {
                color = Color.BLACK;
                break;
            }
            case GRAY: {
                color = Color.GRAY;
                break;
            }
            case LIGHT_GRAY: {
                color = Color.LTGRAY;
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't apply icon theme %s to icon", iconTheme));
            }
        }
        return applyColorToIcon(bitmap, color, recycleOld);
    }

    /**
     * The tinted result is always a new bitmap; with recycleOld true the input is recycled, so
     * callers must use only the returned bitmap afterwards.
     */
    public static Bitmap applyColorToIcon(Bitmap bitmap, int color, boolean recycleOld) {
        Bitmap result = tintBitmap(bitmap, color);
        if (recycleOld) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Each icon type has its own localized title string; no two types share one.
     */
    public static String getTitleByIcon(Context context, IconType iconType) {
        String result;
        switch (iconType) {
            case G_COLOR: {
                result = context.getString(R.string.g_color);
                break;
            }
            case G_WHITE: {
                result = context.getString(R.string.g_white);
                break;
            }
            case G_BLACK: {
                result = context.getString(R.string.g_black);
                break;
            }
            case G_GRAY: {
                result = context.getString(R.string.g_gray);
                break;
            }
            case G_LIGHT_GRAY: {
                result = context.getString(R.string.g_light_gray);
                break;
            }
            case G_LINES: {
                result = context.getString(R.string.g_lines);
                break;
            }
            case LOGO_COLOR: {
                result = context.getString(R.string.logo_color);
                break;
            }
            case LOGO_WHITE: {
                result = context.getString(R.string.logo_white);
                break;
            }
            case LOGO_BLACK: {
                result = context.getString(R.string.logo_black);
                break;
            }
            case LOGO_GRAY: {
                result = context.getString(R.string.logo_gray);
                break;
            }
            case LOGO_LIGHT_GRAY: {
                result = context.getString(R.string.logo_light_gray);
                break;
            }
            case LOGO_LINES: {
                result = context.getString(R.string.logo_lines);
                break;
            }
            case MAGNIFIER: {
                result = context.getString(R.string.magnifier);
                break;
            }
            case MIC_COLOR: {
                result = context.getString(R.string.mic_color);
                break;
            }
            case MIC_WHITE: {
                result = context.getString(R.string.mic_white);
                break;
            }
            case MIC_BLACK: {
                result = context.getString(R.string.mic_black);
                break;
            }
            case MIC_GRAY: {
                result = context.getString(R.string.mic_gray);
                break;
            }
            case MIC_LIGHT_GRAY: {
                result = context.getString(R.string.mic_light_gray);
                break;
            }
            case MIC_LINES: {
                result = context.getString(R.string.mic_lines);
                break;
            }
            case MIC_ASSISTANT: {
                result = context.getString(R.string.mic_assistant);
                break;
            }
            case CUSTOM: {
                result = context.getString(R.string.custom);
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't find title by icon %s", iconType));
            }
        }
        return result;
    }

    /**
     * Maps each theme to its localized color name and throws on unknown values.
     */
    public static String getTitleByIcon(Context context, IconTheme iconTheme) {
        String result;
        switch (iconTheme) {
            case COLOR: {
                result = context.getString(R.string.color);
                break;
            }
            case WHITE: {
                result = context.getString(R.string.white);
                break;
            }
            case BLACK: {
                result = context.getString(R.string.black);
                break;
            }
            case GRAY: {
                result = context.getString(R.string.gray);
                break;
            }
            case LIGHT_GRAY: {
                result = context.getString(R.string.light_gray);
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't find title by icon theme %s", iconTheme));
            }
        }
        return result;
    }

    /**
     * Chooses opaque white or opaque black as the preview background; white, line and assistant
     * icons get black so they stay visible, the rest get white.
     */
    public static int getBackColorByIcon(IconType iconType) {
        int back;
        switch (iconType) {
            case G_COLOR:
            case G_BLACK:
            case G_GRAY:
            case G_LIGHT_GRAY:
            case LOGO_COLOR:
            case LOGO_BLACK:
            case LOGO_GRAY:
            case LOGO_LIGHT_GRAY:
            case MAGNIFIER:
            case MIC_COLOR:
            case MIC_BLACK:
            case MIC_GRAY:
            case MIC_LIGHT_GRAY:
            case CUSTOM: {
                back = 0xFFFFFFFF;
                break;
            }
            case G_WHITE:
            case G_LINES:
            case LOGO_WHITE:
            case LOGO_LINES:
            case MIC_WHITE:
            case MIC_LINES:
            case MIC_ASSISTANT: {
                back = 0xFF000000;
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't find background color by icon %s", iconType));
            }
        }
        return back;
    }

    /**
     * Only the WHITE theme gets a black background; the others, including COLOR, get white.
     */
    public static int getBackColorByIcon(IconTheme iconType) {
        int back;
        switch (iconType) {
            case COLOR:
            case BLACK:
            case GRAY:
            case LIGHT_GRAY: {
                back = 0xFFFFFFFF;
                break;
            }
            case WHITE: {
                back = 0xFF000000;
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't find background color by icon theme %s", iconType));
            }
        }
        return back;
    }

    /**
     * Only the LOGO variants count as wide, which lets callers give them a wider slot than the
     * square G, magnifier and mic icons.
     */
    public static boolean iconIsWide(IconType iconType) {
        boolean result;
        switch (iconType) {
            case G_COLOR:
            case G_WHITE:
            case G_BLACK:
            case G_GRAY:
            case G_LIGHT_GRAY:
            case G_LINES:
            case MAGNIFIER:
            case MIC_COLOR:
            case MIC_WHITE:
            case MIC_BLACK:
            case MIC_GRAY:
            case MIC_LIGHT_GRAY:
            case MIC_LINES:
            case MIC_ASSISTANT:
            case CUSTOM: {
                result = false;
                break;
            }
            case LOGO_COLOR:
            case LOGO_WHITE:
            case LOGO_BLACK:
            case LOGO_GRAY:
            case LOGO_LIGHT_GRAY:
            case LOGO_LINES: {
                result = true;
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't find icon is wide by icon %s", iconType));
            }
        }
        return result;
    }

    /**
     * Shortcut for types that need no package name; passing APP through it throws because the
     * package name is null.
     */
    public static String getDrawerIconDefaultTitle(Context context, DrawerIconType drawerIconType) {
        return getDrawerIconDefaultTitle(context, drawerIconType, null);
    }

    /**
     * Most types map to fixed localized strings; APP looks up the launcher label of the given
     * package, and custom link or custom search types default to an empty title.
     */
    public static String getDrawerIconDefaultTitle(Context context, DrawerIconType drawerIconType, String appPackageName) {
        String defaultTitle;
        PackageManager pm = context.getPackageManager();

        switch (drawerIconType) {
            case ADD: {
                defaultTitle = context.getResources().getString(R.string.default_title_add);
                break;
            }
            case SETTINGS: {
                defaultTitle = context.getResources().getString(R.string.default_title_settings);
                break;
            }
            case CUT: {
                defaultTitle = context.getResources().getString(R.string.default_title_cut);
                break;
            }
            case COPY: {
                defaultTitle = context.getResources().getString(R.string.default_title_copy);
                break;
            }
            case PASTE: {
                defaultTitle = context.getResources().getString(R.string.default_title_paste);
                break;
            }
            case VOICE_SEARCH: {
                defaultTitle = context.getResources().getString(R.string.default_title_voice_search);
                break;
            }
            case APP: {
                // APP needs a package name to find the label, so a missing one throws.
                if (appPackageName == null) {
                    throw new RuntimeException("Can't find default icon title for app, appPackageName hasn't set");
                }
                defaultTitle = "";
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Queries every launcher activity and takes the label of the first one whose
                // package matches; if none matches the title stays empty.
                List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

                for (ResolveInfo ri : apps) {
                    if (appPackageName.equals(ri.activityInfo.packageName)) {
                        defaultTitle = ri.loadLabel(pm).toString();
                        break;
                    }
                }
                break;
            }
            case CUSTOM_LINK:
                // no break
            case SEARCH_CUSTOM: {
                defaultTitle = "";
                break;
            }
            case SEARCH_AMAZON: {
                defaultTitle = context.getResources().getString(R.string.default_title_amazon);
                break;
            }
            case SEARCH_BING: {
                defaultTitle = context.getResources().getString(R.string.default_title_bing);
                break;
            }
            case SEARCH_DROPBOX: {
                defaultTitle = context.getResources().getString(R.string.default_title_dropbox);
                break;
            }
            case SEARCH_DUCK_DUCK_GO: {
                defaultTitle = context.getResources().getString(R.string.default_title_duck_duck_go);
                break;
            }
            case SEARCH_EBAY: {
                defaultTitle = context.getResources().getString(R.string.default_title_ebay);
                break;
            }
            case SEARCH_FACEBOOK: {
                defaultTitle = context.getResources().getString(R.string.default_title_facebook);
                break;
            }
            case SEARCH_GMAIL: {
                defaultTitle = context.getResources().getString(R.string.default_title_gmail);
                break;
            }
            case SEARCH_GOOGLE: {
                defaultTitle = context.getResources().getString(R.string.default_title_google);
                break;
            }
            case SEARCH_GOOGLE_DRIVE: {
                defaultTitle = context.getResources().getString(R.string.default_title_google_drive);
                break;
            }
            case SEARCH_GOOGLE_MAPS: {
                defaultTitle = context.getResources().getString(R.string.default_title_google_maps);
                break;
            }
            case SEARCH_GOOGLE_NOW: {
                defaultTitle = context.getResources().getString(R.string.default_title_google_now);
                break;
            }
            case SEARCH_GOOGLE_PHOTOS: {
                defaultTitle = context.getResources().getString(R.string.default_title_google_photos);
                break;
            }
            case SEARCH_GOOGLE_PLAY: {
                defaultTitle = context.getResources().getString(R.string.default_title_google_play);
                break;
            }
            case SEARCH_GOOGLE_PLAY_MUSIC: {
                defaultTitle = context.getResources().getString(R.string.default_title_google_play_music);
                break;
            }
            case SEARCH_GOOGLE_PLUS: {
                defaultTitle = context.getResources().getString(R.string.default_title_google_plus);
                break;
            }
            case SEARCH_GOOGLE_TRANSLATE: {
                defaultTitle = context.getResources().getString(R.string.default_title_google_translate);
                break;
            }
            case SEARCH_IMDB: {
                defaultTitle = context.getResources().getString(R.string.default_title_imdb);
                break;
            }
            case SEARCH_INSTAGRAM: {
                defaultTitle = context.getResources().getString(R.string.default_title_instagram);
                break;
            }
            case SEARCH_SPOTIFY: {
                defaultTitle = context.getResources().getString(R.string.default_title_spotify);
                break;
            }
            case SEARCH_TWITTER: {
                defaultTitle = context.getResources().getString(R.string.default_title_twitter);
                break;
            }
            case SEARCH_WIKIPEDIA: {
                defaultTitle = context.getResources().getString(R.string.default_title_wikipedia);
                break;
            }
            case SEARCH_YOUTUBE: {
                defaultTitle = context.getResources().getString(R.string.default_title_youtube);
                break;
            }
            default: {
                throw new RuntimeException(String.format("Can't find default icon title %s", drawerIconType));
            }
        }
        return defaultTitle;
    }

    /**
     * Works by reflection: finds the popup menu's private mPopup field and calls setForceShowIcon
     * on the helper it holds.
     */
    public static void setShowPopupMenuIcon(PopupMenu popupMenu, boolean visible) {
        // Force menu icons visibility through the hidden popup helper.
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                // If no field has this name, the loop ends without doing anything and no error is
                // reported.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, visible);
                    break;
                }
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing method or denied access, is printed and
            // swallowed, so the menu simply keeps its default icon behavior.
            e.printStackTrace();
        }
    }

    public static void setViewDrawable(View view, Drawable drawable) {
        // Versions.isJellyBean() picks setBackground; otherwise the older setBackgroundDrawable
        // call is used.
        if (Versions.isJellyBean()) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Overwrites the file with the string encoded in the platform default charset; returns false
     * on any IOException, including failure to open.
     */
    public static boolean writeToFile(File file, String data) {
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                fOut.write(data.getBytes());
            } finally {
                // Closing in finally releases the handle even when the write throws; that
                // exception is then turned into a false result.
                fOut.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Storage Access Framework variant that writes through the content resolver using the
     * document's Uri, with try-with-resources closing the stream.
     */
    public static boolean writeToFile(Context context, DocumentFile file, String data) {
        try {
            try (OutputStream fOut = context.getContentResolver().openOutputStream(file.getUri())) {
                fOut.write(data.getBytes());
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the whole file as text through readFromStream, so each line ends with a newline in the
     * result.
     */
    public static String readFromFile(File file) throws IOException {
        InputStream fIn = new FileInputStream(file);
        String data = readFromStream(fIn);
        fIn.close();
        return data;
    }

    /**
     * Returns an empty string when the resolver yields no stream for the document.
     */
    public static String readFromFile(Context context, DocumentFile file) throws IOException {
        InputStream fIn = context.getContentResolver().openInputStream(file.getUri());
        String data = "";
        if (fIn != null) {
            data = readFromStream(fIn);
            fIn.close();
        }
        return data;
    }

    /**
     * Splits on line breaks and rejoins with "\n" after every line, including the last; for
     * example "a\r\nb" becomes "a\nb\n", and an empty stream gives "".
     */
    public static String readFromStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append("\n");
        }
        // Closing the reader also closes the passed stream, so the later close calls in the
        // readFromFile methods act on an already closed stream.
        br.close();
        return sb.toString();
    }

    /**
     * Deletes only the directory's direct children; a child that is a non-empty directory stays,
     * and then the final delete of the directory fails and leaves it in place.
     */
    public static void eraseDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File child : files)
                child.delete();
        dir.delete();
    }

    /**
     * Deletes only files whose names end in .dri or .thm, case-insensitively; any other entry, or
     * any failed delete, keeps the directory.
     */
    public static void eraseDir(DocumentFile dir) {
        boolean deletedAll = true;
        DocumentFile[] files = dir.listFiles();

        for (DocumentFile file : files) {
            if (file.isFile()
                    && file.getName() != null
                    && (file.getName().toLowerCase().endsWith(".dri")
                    || file.getName().toLowerCase().endsWith(".thm"))) {
                boolean deleted = file.delete();
                if (!deleted) {
                    deletedAll = false;
                }
            } else {
                deletedAll = false;
            }
        }

        // An empty directory counts as fully cleared and is deleted.
        if (deletedAll) {
            dir.delete();
        }
    }


    /**
     * Writes the bitmap as PNG into app-private storage in MODE_PRIVATE, replacing any file with
     * that name; errors are printed and the caller gets no result.
     */
    public static void saveBitmapToPrivateFile(Context context, Bitmap bitmap, String filename) {
        FileOutputStream fOutputStream = null;
        try {
            fOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOutputStream != null) {
                    fOutputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns null when opening or decoding throws; decodeStream may also return null for data it
     * cannot decode.
     */
    public static Bitmap getBitmapFromPrivateFile(Context context, String fileName) {
        FileInputStream fInputStream = null;
        try {
            fInputStream = context.openFileInput(fileName);
            return BitmapFactory.decodeStream(fInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fInputStream != null) {
                    fInputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    // Copies the content behind the uri into a private file.
    public static void saveUriToPrivateFile(Context context, Uri tempFileUri, String newFileName) {
        // Streams in 1 MB chunks, so large images are copied without being held whole in memory.
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(tempFileUri);
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(context.openFileOutput(newFileName, Context.MODE_PRIVATE));
                byte[] bytes = new byte[1024 * 1024];
                int len;
                while ((len = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, len);
                }
                // Flush and close happen inside the try so buffered bytes reach the file before
                // the finally block runs.
                outputStream.flush();
                outputStream.close();
            } finally {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available() and fills it with one read, then builds a String in the
     * platform default charset.
     */
    public static String readRawString(Context context, int resRawId) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resRawId);
        try {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            return new String(buffer);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Cancelling first stops a running fade, and the visibility check that follows then decides
     * the starting alpha.
     */
    public static void showAnimated(int duration, View v) {
        v.animate().cancel();

        // A hidden view is made visible at alpha 0 so the fade runs from fully transparent; an
        // already visible view fades from its current alpha.
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            v.setAlpha(0);
        }

        final Interpolator interpolator;
        // Versions.isLollipop() decides whether the platform fast_out_slow_in interpolator is
        // loaded; otherwise null is passed on.
        if (Versions.isLollipop()) {
            interpolator = AnimationUtils.loadInterpolator(v.getContext(),
                    android.R.interpolator.fast_out_slow_in);
        } else {
            interpolator = null;
        }

        // Also returns any vertical offset to 0, so a view moved by translationY slides back while
        // it fades in.
        v.animate()
                .alpha(1)
                .translationY(0)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

    /**
     * Fades to transparent and sets GONE only when the animation ends, so the view keeps its
     * layout space during the fade.
     */
    public static void hideAnimated(int duration, final View v) {
        v.animate().cancel();
        final Interpolator interpolator;
        if (Versions.isLollipop()) {
            interpolator = AnimationUtils.loadInterpolator(v.getContext(),
                    android.R.interpolator.fast_out_slow_in);
        } else {
            interpolator = null;
        }
        v.animate()
                .alpha(0)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Alpha stays 0 after hiding, which is why showAnimated resets alpha only
                        // when the view is not visible.
                        v.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Fills the icon bitmap of each entry in place; no activity list is passed, so each APP entry
     * runs its own launcher query.
     */
    public static void prepareDrawerIcons(Context context, List<DrawerIcon> drawerIconList, boolean returnPixels) {
        for (int i = 0; drawerIconList.size() > i; i++) {
            prepareDrawerIcon(context, drawerIconList.get(i), returnPixels);
        }
    }

    public static void prepareDrawerIcon(Context context, DrawerIcon drawerIcon, boolean returnPixels) {
        prepareDrawerIcon(context, drawerIcon, returnPixels, null);
    }

    /**
     * Picks the icon source by precedence: a custom image path first, then the launcher icon for
     * APP entries, then the built-in bitmap for the type; the result, possibly null, is stored on
     * the entry.
     */
    public static void prepareDrawerIcon(Context context, DrawerIcon drawerIcon, boolean returnPixels, List<ResolveInfo> appActivities) {
        PackageManager pm = context.getPackageManager();
        Bitmap icon = null;

        if (!TextUtils.isEmpty(drawerIcon.iconPath)) {
            icon = getBitmapFromPrivateFile(context, drawerIcon.iconPath);
        } else {
            if (drawerIcon.type == DrawerIconType.APP) {
                // Callers preparing many icons can pass one shared activity list to avoid
                // repeating this package manager query.
                if (appActivities == null) {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    appActivities = pm.queryIntentActivities(intent, 0);
                }
                for (ResolveInfo info : appActivities) {
                    String packageName = info.activityInfo.packageName;
                    // APP entries keep the package name in data; if no launcher activity matches,
                    // the icon stays null.
                    if (drawerIcon.data.equals(packageName)) {
                        icon = getResolveInfoIcon(info, pm);
                        break;
                    }
                }
            } else {
                icon = getDrawerIconBitmap(context, drawerIcon.type, returnPixels);
            }
        }

        drawerIcon.icon = icon;
    }

    /**
     * When returnPixels is false, generic action icons are tinted white and service icons use
     * their colored drawables; when true, the plain dark drawables are returned without tinting.
     */
    public static Bitmap getDrawerIconBitmap(Context context, DrawerIconType drawerIconType, boolean returnPixels) {
        Bitmap icon = null;
        // Types with no case here, such as APP, leave icon null.
        switch (drawerIconType) {
            case ADD: {
                // With returnPixels false the decoded black drawable is tinted white and the
                // original recycled; with true it is returned as decoded.
                icon = !returnPixels ?
                        getWhitedIcon(context, R.drawable.add_black) :
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.add_black);
                break;
            }
            case SETTINGS: {
                icon = !returnPixels ?
                        getWhitedIcon(context, R.drawable.settings_black) :
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.settings_black);
                break;
            }
            case CUT: {
                icon = !returnPixels ?
                        getWhitedIcon(context, R.drawable.cut) :
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.cut);
                break;
            }
            case COPY: {
                icon = !returnPixels ?
                        getWhitedIcon(context, R.drawable.copy) :
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.copy);
                break;
            }
            case PASTE: {
                icon = !returnPixels ?
                        getWhitedIcon(context, R.drawable.paste) :
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.paste);
                break;
            }
            case VOICE_SEARCH: {
                icon = !returnPixels ?
                        getWhitedIcon(context, R.drawable.microphone) :
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.microphone);
                break;
            }
            case CUSTOM_LINK: {
                icon = !returnPixels ?
                        getWhitedIcon(context, R.drawable.url) :
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.url);
                break;
            }
            case SEARCH_CUSTOM: {
                icon = !returnPixels ?
                        getWhitedIcon(context, R.drawable.edit) :
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.edit);
                break;
            }
            case SEARCH_AMAZON: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.amazon : R.drawable.amazon_black);
                break;
            }
            case SEARCH_BING: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.bing : R.drawable.bing_black);
                break;
            }
            case SEARCH_DROPBOX: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.dropbox : R.drawable.dropbox_black);
                break;
            }
            case SEARCH_DUCK_DUCK_GO: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.duckduckgo : R.drawable.duckduckgo_black);
                break;
            }
            case SEARCH_EBAY: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.ebay : R.drawable.ebay_black);
                break;
            }
            case SEARCH_FACEBOOK: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.facebook : R.drawable.facebook_black);
                break;
            }
            case SEARCH_GMAIL: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.gmail : R.drawable.gmail_black);
                break;
            }
            case SEARCH_GOOGLE: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_g_color : R.drawable.google_g_black);
                break;
            }
            case SEARCH_GOOGLE_DRIVE: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_drive : R.drawable.google_drive_black);
                break;
            }
            case SEARCH_GOOGLE_MAPS: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_maps : R.drawable.google_maps_black);
                break;
            }
            case SEARCH_GOOGLE_NOW: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_now : R.drawable.google_now_black);
                break;
            }
            case SEARCH_GOOGLE_PHOTOS: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_photos : R.drawable.google_photos_black);
                break;
            }
            case SEARCH_GOOGLE_PLAY: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_play : R.drawable.google_play_black);
                break;
            }
            case SEARCH_GOOGLE_PLAY_MUSIC: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_play_music : R.drawable.google_play_music_black);
                break;
            }
            case SEARCH_GOOGLE_PLUS: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_plus : R.drawable.google_plus_black);
                break;
            }
            case SEARCH_GOOGLE_TRANSLATE: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.google_translate : R.drawable.google_translate_black);
                break;
            }
            case SEARCH_IMDB: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.imdb : R.drawable.imdb_black);
                break;
            }
            case SEARCH_INSTAGRAM: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.instagram : R.drawable.instagram_black);
                break;
            }
            case SEARCH_SPOTIFY: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.spotify : R.drawable.spotify_black);
                break;
            }
            case SEARCH_TWITTER: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.twitter : R.drawable.twitter_black);
                break;
            }
            case SEARCH_WIKIPEDIA: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.wikipedia : R.drawable.wikipedia_black);
                break;
            }
            case SEARCH_YOUTUBE: {
                icon = BitmapFactory.decodeResource(context.getResources(),
                        !returnPixels ? R.drawable.youtube : R.drawable.youtube_black);
                break;
            }
        }
        return icon;
    }

    /**
     * Loads the activity's icon from the package manager and turns it into a bitmap through
     * drawableToBitmap.
     */
    public static Bitmap getResolveInfoIcon(ResolveInfo ri, PackageManager pm) {
        return drawableToBitmap(ri.activityInfo.loadIcon(pm));
    }

    /**
     * Returns null when the package is not installed, since the lookup exception is swallowed.
     */
    public static Bitmap getAppIcon(String appPackageName, PackageManager pm) {
        Drawable icon = null;
        try {
            icon = pm.getApplicationIcon(appPackageName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (icon != null) {
            return drawableToBitmap(icon);
        }
        return null;
    }

    /**
     * Returns a power of two, the largest one for which both half dimensions divided by it still
     * reach the request; images already within the request get 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Example: a 2000 x 1000 image with a 500 x 500 request has halves 1000 and 500; 1
            // passes, 2 fails because 250 is below 500, so the result is 2.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Buffers the whole stream first because a stream cannot be read twice, and both the bounds
     * pass and the real decode need the same bytes.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream inputStream, int reqWidth, int reqHeight) throws IOException {
        byte[] bytes = streamToBytes(inputStream);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass only fills outWidth and outHeight without allocating pixels, which is
        // what calculateInSampleSize reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Like decodeSampledBitmapFromStream, but halves the computed factor so the result stays at
     * least twice the requested size; for example a factor of 8 becomes 4, and 2 becomes 1.
     */
    public static Bitmap decodeSampledUpBitmapFromStream(InputStream inputStream, int reqWidth, int reqHeight) throws IOException {
        byte[] bytes = streamToBytes(inputStream);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inSampleSize = inSampleSize > 1 ? inSampleSize / 2 : inSampleSize;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Recursively sets the enabled state on every descendant but leaves the container's own state
     * untouched.
     */
    public static void disableEnableChilds(ViewGroup containerView, boolean enable) {
        for (int i = 0; i < containerView.getChildCount(); i++) {
            View child = containerView.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableChilds((ViewGroup) child, enable);
            }
        }
    }

    /**
     * Tries the market scheme first; if no app handles it, falls back to the web page, and that
     * second start is not guarded.
     */
    public static void openMarketDev(Context context, String devId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://dev?id=" + devId)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=" + devId)));
        }
    }

    /**
     * Same market-then-web fallback as openMarketDev, aimed at one app's details page.
     */
    public static void openMarketApp(Context context, String appPackageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Returns true for exactly two fixed package names, compared case-insensitively; the result is
     * meant for the returnPixels flag of the drawer icon methods.
     */
    public static boolean launcherReturnsPixels(String packageName) {
        return "com.gtp.nextlauncher".equalsIgnoreCase(packageName)
                || "com.gtp.nextlauncher.trial".equalsIgnoreCase(packageName);
    }

    /**
     * Maps a two-digit condition code with a d or n suffix to a day or night drawable; matching
     * ignores case, some codes share a drawable, and unknown codes return null.
     */
    public static Bitmap getWeatherIcon(Context context, String icon) {
        if (icon.equalsIgnoreCase("01d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__sunny);
        } else if (icon.equalsIgnoreCase("01n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__clear_night);
        } else if (icon.equalsIgnoreCase("02d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__partly_cloudy);
        } else if (icon.equalsIgnoreCase("02n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__partly_cloudy_night);
        } else if (icon.equalsIgnoreCase("03d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__partly_cloudy);
        } else if (icon.equalsIgnoreCase("03n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__partly_cloudy_night);
        } else if (icon.equalsIgnoreCase("04d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__fog_cloud_day);
        } else if (icon.equalsIgnoreCase("04n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__fog_cloud_night);
        } else if (icon.equalsIgnoreCase("09d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__cloudy_rain);
        } else if (icon.equalsIgnoreCase("09n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__rainy_night);
        } else if (icon.equalsIgnoreCase("10d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__rain);
        } else if (icon.equalsIgnoreCase("10n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__rainy_night);
        } else if (icon.equalsIgnoreCase("11d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__lightning);
        } else if (icon.equalsIgnoreCase("11n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__lightning_night);
        } else if (icon.equalsIgnoreCase("13d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__snow_sun);
        } else if (icon.equalsIgnoreCase("13n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__snow_night);
        } else if (icon.equalsIgnoreCase("50d")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__fog_day);
        } else if (icon.equalsIgnoreCase("50n")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nw__weather_app_widget__icon__weather_condition__fog_night);
        }
        return null;
    }

    /**
     * Encodes the bitmap as PNG and then as Base64 with default flags, so the text includes line
     * breaks; stringToBitmap reverses it.
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            String temp = Base64.encodeToString(b, Base64.DEFAULT);
            baos.close();
            return temp;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes Base64 with default flags and returns whatever BitmapFactory decodes, which may be
     * null for data that is not an image.
     */
    public static Bitmap stringToBitmap(String image) {
        byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Applies the increasing digit shift of genDevKey to a fixed source string.
     */
    public static String newDevKey() {
        return genDevKey("DEV_KEY_PLACEHOLDER", true);
    }

    /**
     * Shifts every decimal digit up or down by one and copies other characters unchanged; there is
     * no wrap, so 9 becomes "10" and 0 becomes "-1", and the length can change; for example "a1b9"
     * increased gives "a2b10".
     */
    public static String genDevKey(String sourceKey, boolean increase) {
        String devKey = "";

        for (int i = 0; sourceKey.length() > i; i++) {
            char charAt = sourceKey.charAt(i);
            if (charAt >= '0' && charAt <= '9') {
                int i1 = Integer.parseInt(String.valueOf(charAt));
                if (increase) {
                    i1++;
                } else {
                    i1--;
                }
                devKey += String.valueOf(i1);
            } else {
                devKey += charAt;
            }
        }
        return devKey;
    }

    // Reads the whole stream into a byte array.
    public static byte[] streamToBytes(InputStream is) throws IOException {
        // Reads in 16 KB chunks until end of stream; the stream is not closed here, so that stays
        // with the caller.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int len;
        while (true) {
            len = is.read(buffer, 0, buffer.length);
            if (len != -1) {
                os.write(buffer, 0, len);
            } else {
                break;
            }
        }
        os.flush();
        return os.toByteArray();
    }

    // =====================================================================
    // Weather
    // =====================================================================

    public static boolean shouldStartWeatherUpdater(Context context) {
        // The && binds tighter than ||, so the weather mode test reads AUTOMATIC, or CITY with a
        // saved city; all of it also requires a NEXUS bar and at least one placed widget.
        return PrefManager.getInstance().getWidgetType() == BarType.NEXUS &&
                // Weather update enabled
                (PrefManager.getInstance().getWidgetWeatherMode() == WeatherMode.AUTOMATIC ||
                        PrefManager.getInstance().getWidgetWeatherMode() == WeatherMode.CITY &&
                                PrefManager.getInstance().getWidgetWeatherCity() != null) &&
                // Only when app widget presented.
                hasWidgets(context);
    }

    /**
     * Enqueues both jobs under unique names with KEEP, so calling this again while work is queued
     * or scheduled changes nothing; both jobs wait for a connected network.
     */
    public static void startWeatherUpdate(Context context) {
        // WorkManager is fetched with the application context so the request does not hold on to
        // an activity.
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());

        // Start immediate task
        OneTimeWorkRequest immediateWork = new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // KEEP ignores this new one-time request while an earlier one with the same name has not
        // finished.
        workManager.enqueueUniqueWork(
                Defaults.WEATHER_UPDATE_WORK_IMMEDIATE_TAG,
                ExistingWorkPolicy.KEEP,
                immediateWork
        );

        // Start periodic task
        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(
                WeatherUpdateWorker.class,
                Defaults.WEATHER_UPDATE_INTERVAL, TimeUnit.MILLISECONDS, // Every hour check
                5, TimeUnit.MINUTES) // 5 minute flex interval
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // KEEP leaves an existing periodic schedule alone, so a changed Defaults interval takes
        // effect only after stopWeatherUpdate cancels the old one.
        workManager.enqueueUniquePeriodicWork(
                Defaults.WEATHER_UPDATE_WORK_PERIODIC_TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWork
        );
    }

    /**
     * Cancels both unique works by the names startWeatherUpdate used, stopping the one-time fetch
     * and the periodic schedule together.
     */
    public static void stopWeatherUpdate(Context context) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        workManager.cancelUniqueWork(Defaults.WEATHER_UPDATE_WORK_IMMEDIATE_TAG);
        workManager.cancelUniqueWork(Defaults.WEATHER_UPDATE_WORK_PERIODIC_TAG);
    }

    /**
     * Fetches weather for a city id, stores the raw response text and the current time in
     * preferences, and returns true only for HTTP 200 with a body.
     */
    public static boolean updateWeatherData(Context context, int cityId) {
        HttpURLConnection httpConnection = null;
        try {
            // The request URL is a string resource formatted with the city id, so the endpoint
            // lives in resources, not in code.
            httpConnection = (HttpURLConnection) new URL(context.getResources()
                    .getString(R.string.openweather_url, cityId)).openConnection();
            // Connect and read timeouts use the same Defaults value, so a stalled server cannot
            // block the worker forever.
            httpConnection.setConnectTimeout(Defaults.WEATHER_HTTP_TIMEOUT);
            httpConnection.setReadTimeout(Defaults.WEATHER_HTTP_TIMEOUT);
            httpConnection.connect();

            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = httpConnection.getInputStream();
                if (is != null) {
                    byte[] bytes = streamToBytes(is);
                    // The body is turned into text with the platform default charset and stored as
                    // is; parsing happens elsewhere.
                    String data = new String(bytes);
                    PrefManager.getInstance().setWeatherData(data);
                    PrefManager.getInstance().setWeatherDataUpdated(System.currentTimeMillis());
                    return true;
                }
            }
        } catch (Exception e) {
            // Every failure, including timeouts and bad URLs, is logged and ends in false; non-200
            // codes also fall through to false without a log line.
            Log.e(TAG, "Can't connect for weather update.", e);
        } finally {
            // Disconnecting in finally releases the connection on success, failure and non-200
            // paths alike.
            if (httpConnection != null)
                httpConnection.disconnect();
        }
        return false;
    }

    /**
     * Formats the pattern, upper-cases the result, then swaps the literal placeholders LLLL and
     * EEEE for the month and weekday in title case; the placeholders survive formatting only when
     * quoted, so "d 'LLLL'" gives the day number and the month, for example "5 March".
     */
    public static String formatDate(String pattern, Date date) {
        // Standalone month and weekday names are built with the default locale, which updateLocale
        // may have changed.
        String month = new SimpleDateFormat("LLLL", Locale.getDefault()).format(date);
        // Title case is built by upper-casing the first character and lower-casing the rest.
        month = month.substring(0, 1).toUpperCase() + month.substring(1).toLowerCase();
        String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
        day = day.substring(0, 1).toUpperCase() + day.substring(1).toLowerCase();
        String result = new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        // Upper-casing comes before the replacements, so only the month and weekday names keep
        // their title case.
        result = result.toUpperCase();
        result = result.replace("LLLL", month);
        result = result.replace("EEEE", day);
        return result;
    }

    // =====================================================================
    // Locale
    // =====================================================================

    public static boolean shouldUpdateLocale(Context context) {
        // Returns true only when a forced language is saved and differs from the language of the
        // first configuration locale; an empty preference always gives false.
        Configuration conf = context.getResources().getConfiguration();
        String forceLocale = PrefManager.getInstance().getLanguage();
        // Versions.isNougat() chooses the locale list; otherwise the single deprecated locale
        // field is read.
        Locale currentLocale = Versions.isNougat() ? conf.getLocales().get(0) : conf.locale;
        boolean littleHackToCheckAppLanguage = !TextUtils.isEmpty(forceLocale)
                && !currentLocale.getLanguage().equalsIgnoreCase(forceLocale);
        return littleHackToCheckAppLanguage;
    }

    /**
     * Applies the saved language to a copy of the configuration and returns a wrapper, meant for
     * wrapping a base context; with no saved language the wrapper holds the context unchanged.
     */
    public static ContextWrapper updateLocale(Context context) {
        Resources resources = context.getResources();
        Configuration conf = new Configuration(resources.getConfiguration());
        String forceLocale = PrefManager.getInstance().getLanguage();
        if (!TextUtils.isEmpty(forceLocale)) {
            // Only the language code is set, so country and script parts of the device locale are
            // dropped.
            Locale overrideLocale = new Locale(forceLocale);
            // Changing the process default Locale also affects later default-locale formatting
            // such as formatDate.
            Locale.setDefault(overrideLocale);
            if (Versions.isNougat()) {
                conf.setLocale(overrideLocale);
            } else {
                conf.locale = overrideLocale;
            }
            // With Versions.isJellyBeanMR1() a new configuration context is created; otherwise the
            // shared Resources object is updated in place.
            if (Versions.isJellyBeanMR1()) {
                context = context.createConfigurationContext(conf);
            } else {
                resources.updateConfiguration(conf, resources.getDisplayMetrics());
            }
        }
        return new ContextWrapper(context);
    }

    // =====================================================================
    // Private
    // =====================================================================

    private static Bitmap tintBitmap(Bitmap bitmap, int color) {
        // SRC_IN keeps each source pixel's alpha and replaces its color, so the result is a flat
        // silhouette in the given color; for example a half-transparent pixel becomes the color at
        // about half opacity.
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        // Writes into a new ARGB_8888 bitmap of the same size; the input is left unchanged, and
        // recycling it is up to the caller.
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    /**
     * A BitmapDrawable with a bitmap returns that drawable's own bitmap; every other drawable is
     * rendered into a new bitmap at its intrinsic size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size get a 1 x 1 bitmap, which still captures a
        // single-color fill.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color icons
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the canvas size so the drawable fills the whole bitmap when drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Subtracts the absolute-zero offset; for example 300 K gives 26.85 °C.
     */
    public static double kelvinToCelsius(double kelvin) {
        return kelvin - 273.15;
    }

    /**
     * Scales by 9/5 and shifts by 459.67; for example 273.15 K gives 491.67 - 459.67 = 32 °F.
     */
    public static double kelvinToFahrenheit(double kelvin) {
        return kelvin * 9 / 5 - 459.67;
    }

}
