/*
 * Draws and refreshes the home-screen search bar widget from stored style preferences. For each
 * widget id, onUpdate finds the widget size, or falls back to the screen size in dp. It then picks
 * one of three layouts by bar type, has Utils draw the bar bitmaps at that width, and wires click
 * handlers through setStartOnClick. The rectangle bar can add a grid of drawer icons, built by
 * populateDrawerBar. A resize re-enters onUpdate through onAppWidgetOptionsChanged, and once every
 * widget has been pushed, the weather updater may be restarted.
 */
package com.pririrex.csbw.providers;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.pririrex.csbw.R;
import com.pririrex.csbw.SearchActivity;
import com.pririrex.csbw.classes.BackOutDrawerIcon;
import com.pririrex.csbw.classes.BackOutShadIconsBarStyle;
import com.pririrex.csbw.classes.BarSide;
import com.pririrex.csbw.classes.BarType;
import com.pririrex.csbw.classes.Bitmaps3;
import com.pririrex.csbw.classes.Defaults;
import com.pririrex.csbw.classes.DrawerIcon;
import com.pririrex.csbw.classes.IconTheme;
import com.pririrex.csbw.classes.Placement;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.SearchType;
import com.pririrex.csbw.classes.StartMode;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.Versions;

import java.util.List;

public class SearchBarWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every later resource and layout lookup uses the context returned by Utils.updateLocale,
        // not the one passed in.
        context = Utils.updateLocale(context);
        // An empty id array returns before anything else, so the weather updater check below is
        // skipped as well.
        if (appWidgetIds.length == 0) {
            return;
        }

        // Preferences and drawer icons are read once and shared by every widget id in the loop
        // below.
        BackOutShadIconsBarStyle barStyle = PrefManager.getInstance().getWidgetStyle();
        BackOutDrawerIcon drawerIconStyle = PrefManager.getInstance().getWidgetIconStyle();
        boolean preLoadIncludeAddIcon = PrefManager.getInstance().getWidgetIconAddIconUse();
        boolean preLoadIncludeSettingsIcon = PrefManager.getInstance().getWidgetIconSettingsIconUse();
        List<DrawerIcon> allDrawerIcons = PrefManager.getInstance().getDrawerIcons(preLoadIncludeAddIcon, preLoadIncludeSettingsIcon);
        // The third argument is false only when the icon theme is COLOR with a color value of 0,
        // and true in every other case.
        Utils.prepareDrawerIcons(context, allDrawerIcons, !(drawerIconStyle.iconTheme == IconTheme.COLOR && drawerIconStyle.iconColor == 0));
        boolean showNexusBar = barStyle.barType == BarType.NEXUS;
        boolean showFlatOrRounded = barStyle.barType == BarType.FLAT || barStyle.barType == BarType.ROUNDED;
        // The drawer bar needs both the RECTANGLE bar type and showDrawer, so NEXUS, FLAT and
        // ROUNDED bars never get one.
        boolean showDrawerBar = barStyle.barType == BarType.RECTANGLE && drawerIconStyle.showDrawer;

        // The launcher lookup is done once, outside the loop, and decides below whether the
        // reported width is used directly as pixels or converted from dp.
        boolean launcherReturnsSizeInPixels = Utils.launcherReturnsPixels(getLauncherPackageName(context));
        for (int appWidgetId : appWidgetIds) {
            Point widgetSize = new Point();
            // getWidgetSize returns false only when the manager has no provider info for this id.
            boolean gotSize = getWidgetSize(context, appWidgetManager, appWidgetId, widgetSize);
            if (!gotSize) {
                final boolean isPortrait = context.getResources().getBoolean(R.bool.isPort);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point pixelSize = new Point();
                display.getSize(pixelSize);
                int minDimension = pixelSize.x;
                int maxDimension = pixelSize.y;
                // Portrait Small Side
                int ps = (int) Utils.pixelToDp(isPortrait ? Math.min(minDimension, maxDimension) : Math.max(minDimension, maxDimension));
                int pl = (int) Utils.pixelToDp(isPortrait ? Math.max(pixelSize.x, pixelSize.y) : Math.min(pixelSize.x, pixelSize.y));
                widgetSize.set(ps, pl);

            }

            RemoteViews views;
            // NEXUS uses the pixel layout, FLAT and ROUNDED share one layout, and every other
            // type, RECTANGLE included, uses the default layout.
            if (showNexusBar) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_pixel_search_bar);
            } else if (showFlatOrRounded) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_flat_or_rounded_search_bar);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_search_bar);
            }

            int widgetWidth;
            if (launcherReturnsSizeInPixels) {
                widgetWidth = widgetSize.x;
            } else {
                widgetWidth = Math.round(Utils.dpToPixel(widgetSize.x));
            }
            // Bar height comes from a dimension resource, not from the measured widget height;
            // only the width follows the widget size.
            int heightPixels = showNexusBar
                    ? context.getResources().getDimensionPixelSize(R.dimen.widget_nexus_height)
                    : context.getResources().getDimensionPixelSize(R.dimen.widget_height);
            DrawerIcon lastSearchIcon = null;
            // lastSearchIcon stays null when the preference is off, no id is stored, or no icon
            // matches; if several icons share the id, the last one in the list wins.
            boolean displayLastSearchIconClearTheme = PrefManager.getInstance().getWidgetLeftIconDisplayLastUsedSearch();
            if (displayLastSearchIconClearTheme) {
                String lastSearchIconId = PrefManager.getInstance().getLastSearchIcon();
                if (lastSearchIconId != null) {
                    for (DrawerIcon icon : allDrawerIcons) {
                        if (TextUtils.equals(icon.id, lastSearchIconId)) {
                            lastSearchIcon = icon;
                        }
                    }
                }
            }
            // When drawBarParts returns null, no bitmaps or click handlers are set, but the
            // preparing label is still hidden and the layout is pushed.
            Bitmaps3 bars = Utils.drawBarParts(context, widgetWidth, heightPixels, barStyle, lastSearchIcon);

            if (bars != null) {
                if (showNexusBar) {
                    // With the bar on the LEFT side the ids keep their names; on any other side
                    // they swap, so the search handler follows the bar's side.
                    int leftClickableId = barStyle.barSide == BarSide.LEFT ? R.id.clickableLeft : R.id.clickableRight;
                    int rightClickableId = barStyle.barSide == BarSide.LEFT ? R.id.clickableRight : R.id.clickableLeft;

                    if (bars.left != null) {
                        views.setImageViewBitmap(R.id.ivLeft, bars.left);
                        views.setViewVisibility(R.id.ivLeft, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.ivLeft, View.GONE);
                    }
                    if (bars.right != null) {
                        views.setImageViewBitmap(R.id.ivRight, bars.right);
                        views.setViewVisibility(R.id.ivRight, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.ivRight, View.GONE);
                    }

                    setStartOnClick(context, views, leftClickableId, barStyle.searchType, barStyle.searchApp, StartMode.DEFAULT);
                    // The second clickable area opens the date app only when dateUse is on and
                    // dateApp is set; otherwise it starts the same search as the first area.
                    if (barStyle.dateUse && barStyle.dateApp != null) {
                        setStartOnClick(context, views, rightClickableId, SearchType.APP, barStyle.dateApp, StartMode.DEFAULT);
                    } else {
                        setStartOnClick(context, views, rightClickableId, barStyle.searchType, barStyle.searchApp, StartMode.DEFAULT);
                    }
                } else {
                    // If no rectangle bitmap was drawn, the bar image and its click handler keep
                    // whatever the layout defines.
                    if (bars.rect != null) {
                        views.setImageViewBitmap(R.id.ivSearchBar, bars.rect);
                        views.setViewVisibility(R.id.ivSearchBar, View.VISIBLE);
                        setStartOnClick(context, views, R.id.ivSearchBar, barStyle.searchType, barStyle.searchApp, StartMode.DEFAULT);
                    }

                    // ROUNDED bars always show both side images, whatever the icon flags say.
                    if (barStyle.leftIconUse || (barStyle.barType == BarType.ROUNDED)) {
                        views.setImageViewBitmap(R.id.ivLeft, bars.left);
                        views.setViewVisibility(R.id.ivLeft, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.ivLeft, View.GONE);
                    }
                    if (barStyle.micIconUse || (barStyle.barType == BarType.ROUNDED)) {
                        views.setImageViewBitmap(R.id.ivRight, bars.right);
                        views.setViewVisibility(R.id.ivRight, View.VISIBLE);
                        // The mic image is the only bar element started in VOICE_SEARCH mode.
                        setStartOnClick(context, views, R.id.ivRight, barStyle.searchType, barStyle.searchApp, StartMode.VOICE_SEARCH);
                    } else {
                        views.setViewVisibility(R.id.ivRight, View.GONE);
                    }

                    // The non-empty check matters because populateDrawerBar divides by
                    // columnCount, which is the smaller of the column setting and the icon count,
                    // so an empty list would make it zero.
                    if (showDrawerBar && allDrawerIcons.size() > 0) {
                        populateDrawerBar(context, views, drawerIconStyle, allDrawerIcons, widgetWidth);
                        if (drawerIconStyle.placement == Placement.ABOVE) {
                            views.setViewVisibility(R.id.aboveDrawerBar, View.VISIBLE);
                            views.setViewVisibility(R.id.belowDrawerBar, View.GONE);
                        } else {
                            views.setViewVisibility(R.id.aboveDrawerBar, View.GONE);
                            views.setViewVisibility(R.id.belowDrawerBar, View.VISIBLE);
                        }
                    } else {
                        views.setViewVisibility(R.id.aboveDrawerBar, View.GONE);
                        views.setViewVisibility(R.id.belowDrawerBar, View.GONE);
                    }
                }
            }
            // The preparing label is hidden on every path, including when no bitmaps were
            // produced.
            views.setViewVisibility(R.id.tvPreparing, View.GONE);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // The check runs once per onUpdate call, after all widgets are pushed, and also needs
        // Utils.shouldStartWeatherUpdater to agree.
        long currentTime = System.currentTimeMillis();
        long previouslyStarted = PrefManager.getInstance().getWeatherUpdaterStarted();
        // Start the weather updater again if it was last started more than two hours ago
        if ((currentTime - previouslyStarted) > Defaults.WEATHER_UPDATER_RESTART_CHECK) {
            if (Utils.shouldStartWeatherUpdater(context)) {
                Utils.startWeatherUpdate(context);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize redraws only this widget through the full onUpdate path, so the bitmaps match
        // the new width; it can also trigger the weather check.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    /**
     * Fills outSize in portrait orientation (narrow width, tall height) from the widget's size
     * options, or from the provider's minimum size when no positive min width option is present;
     * returns false only when no provider info exists.
     */
    private boolean getWidgetSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Point outSize) {
        final boolean isPortrait = context.getResources().getBoolean(R.bool.isPort);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
        AppWidgetProviderInfo appWidgetInfo = mgr.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo == null) {
            return false;
        }
        int maxWidth, maxHeight, minWidth, minHeight;
        minWidth = maxWidth = appWidgetInfo.minWidth;
        minHeight = maxHeight = appWidgetInfo.minHeight;

        Bundle options = null;
        if (Versions.isJellyBean()) {
            options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        }
        // Size options are read only on Jelly Bean and later, and only when the reported min width
        // is positive; otherwise both min and max stay at the provider minimum.
        if (options != null && options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }
        // In portrait the widget is narrowest and tallest, so min width and max height are used;
        // in landscape max width and min height are used. E.g. options with a min width of 300 and
        // a max width of 400 give 300 in portrait and 400 in landscape.
        int portraitWidth = isPortrait ? minWidth : maxWidth;
        int portraitHeight = isPortrait ? maxHeight : minHeight;
        outSize.set(portraitWidth, portraitHeight);
        return true;
    }

    /**
     * Returns the package of the default home activity, or null when none resolves or the lookup
     * throws; the caller passes null straight on to Utils.launcherReturnsPixels.
     */
    private String getLauncherPackageName(Context context) {
        ResolveInfo resolveInfo = null;
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            PackageManager pm = context.getPackageManager();
            int flags = PackageManager.MATCH_DEFAULT_ONLY;
            resolveInfo = pm.resolveActivity(i, flags);

        } catch (Exception ignored) {

        }
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.packageName;
        }
        return null;
    }

    /**
     * Fills the grid above or below the bar with one clickable cell per icon, row by row, and then
     * sets a background bitmap sized to the rows.
     */
    private void populateDrawerBar(Context context, RemoteViews views, BackOutDrawerIcon drawerIconStyle, List<DrawerIcon> allDrawerIcons, int
            barWidth) {
        int drawerGridId = 0;
        int drawerBarImageId = 0;
        if (drawerIconStyle.placement == Placement.ABOVE) {
            views.setViewVisibility(R.id.aboveDrawerBarGrid, View.VISIBLE);
            views.setViewVisibility(R.id.belowDrawerBarGrid, View.GONE);
            drawerBarImageId = R.id.ivAboveDrawerBar;
            drawerGridId = R.id.aboveDrawerBarGrid;
        } else {
            views.setViewVisibility(R.id.belowDrawerBarGrid, View.VISIBLE);
            views.setViewVisibility(R.id.aboveDrawerBarGrid, View.GONE);
            drawerBarImageId = R.id.ivBelowDrawerBar;
            drawerGridId = R.id.belowDrawerBarGrid;
        }
        // The chosen grid is cleared first, so repeated updates rebuild the rows instead of
        // appending to the old ones.
        views.removeAllViews(drawerGridId);
        int columnCount = Math.min(drawerIconStyle.columns, allDrawerIcons.size());
        // Rows round up: 7 icons with 4 columns give columnCount 4 and rowCount (6 / 4) + 1 = 2,
        // so 8 cells, and the last one is hidden; 3 icons with 5 columns give columnCount 3 and 1
        // row.
        int rowCount = ((allDrawerIcons.size() - 1) / columnCount) + 1;
        int index = 0;
        for (int i = 0; i < rowCount; i++) {
            RemoteViews iconRow = new RemoteViews(context.getPackageName(), R.layout.partial_widget_drawer_row);
            for (int j = 0; j < columnCount; j++) {
                RemoteViews iconViews;
                if (drawerIconStyle.iconLabelUse) {
                    iconViews = new RemoteViews(context.getPackageName(), R.layout.partial_widget_drawer_icon_with_label);
                } else {
                    iconViews = new RemoteViews(context.getPackageName(), R.layout.partial_widget_drawer_icon);
                }
                if (allDrawerIcons.size() > index) {
                    // Each cell passes its icon index to SearchActivity, so the grid order must
                    // match the order of allDrawerIcons.
                    setStartOnClick(context, iconViews, R.id.ivDrawerIcon, SearchType.CSBW_SEARCH, null, StartMode.DRAWER_ICON, index);
                } else {
                    // Spare cells in the last row are made INVISIBLE, not GONE, so they keep their
                    // space and the columns stay aligned.
                    iconViews.setViewVisibility(R.id.ivDrawerIcon, View.INVISIBLE);
                }
                iconRow.addView(R.id.drawerRow, iconViews);
                index++;
            }
            views.addView(drawerGridId, iconRow);
        }
        // create a drawerbar with the appropriate height.
        int drawerIconHeight = drawerIconStyle.iconLabelUse
                ? context.getResources().getDimensionPixelSize(R.dimen.drawer_icon_with_label_size)
                : context.getResources().getDimensionPixelSize(R.dimen.drawer_icon_size);
        // The background height is one icon cell height per row, e.g. 2 rows of a 48px cell give
        // 96px, drawn at the same width as the bar.
        int shadHeight = drawerIconHeight * rowCount;
        Bitmap drawerBarImage = Utils.drawBar(context, barWidth, shadHeight, drawerIconStyle, allDrawerIcons);
        views.setImageViewBitmap(drawerBarImageId, drawerBarImage);
    }

    private void setStartOnClick(Context context, RemoteViews views, int id, SearchType searchType, TitleAndId searchApp, StartMode startMode) {
        // Clicks that are not drawer icons always pass index 0.
        setStartOnClick(context, views, id, searchType, searchApp, startMode, 0);
    }

    private void setStartOnClick(Context context, RemoteViews views, int id, SearchType searchType, TitleAndId searchApp, StartMode startMode, int
            index) {
        switch (searchType) {
            case APP:
                // APP mode dereferences searchApp, so it must not be null here; if the package has
                // no launch intent, the method returns and sets no click handler on the view.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(searchApp.id);
                if (launchIntent == null) {
                    return;
                }
                views.setOnClickPendingIntent(id, PendingIntent.getActivity(context, 0, launchIntent,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case CSBW_SEARCH:
                Intent intent = new Intent(context, SearchActivity.class);

                // SearchActivity is started in a fresh task that clears any earlier one, and the
                // mode and icon index travel as extras.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(SearchActivity.START_MODE, startMode.toString());
                intent.putExtra(SearchActivity.ICON_INDEX, index);

                // Distinct request codes keep the pending intents (and their extras) apart
                int requestCode = 0;
                // DEFAULT uses request code 0, VOICE_SEARCH uses 1 and a drawer icon uses its
                // index plus 2, e.g. icon 0 gets 2 and icon 3 gets 5, so no two clicks share a
                // code.
                switch (startMode) {
                    case VOICE_SEARCH:
                        requestCode = 1;
                        break;
                    case DRAWER_ICON:
                        requestCode = index + 2;
                        break;
                }
                // FLAG_IMMUTABLE is added only on API 23 (M) and later; older versions get
                // FLAG_UPDATE_CURRENT alone.
                int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                views.setOnClickPendingIntent(id, PendingIntent.getActivity(context, requestCode, intent, flag));
                break;

            case GOOGLE_NOW:
                Intent googleIntent;
                // Hands-free voice search is used only on Jelly Bean and later in VOICE_SEARCH
                // mode; every other case opens global search.
                if (Versions.isJellyBean() && startMode == StartMode.VOICE_SEARCH) {
                    googleIntent = new Intent(RecognizerIntent.ACTION_VOICE_SEARCH_HANDS_FREE);
                } else {
                    googleIntent = new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
                }
                int flag2 = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                views.setOnClickPendingIntent(id, PendingIntent.getActivity(context, 0, googleIntent, flag2));
                break;
        }
    }


}
