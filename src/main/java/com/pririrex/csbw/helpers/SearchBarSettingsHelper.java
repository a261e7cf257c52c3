/*
 * Binds a settings screen's switches, spinners and swatches to one style object and writes each
 * user edit straight back into that object. The constructor finds the views and narrows the style
 * to its bar-style and main-background subtypes. It then hides panels whose subtype is absent,
 * fills the views from the style with loadSettings, and only then attaches handlers in
 * setListeners. Handlers change fields on the shared style and report through the callback. Color,
 * icon, app, city and image pickers are opened by the host through the callback, which returns the
 * choice by calling colorDialogOk, iconDialogOk, cityDialogOk or onActivityResult with the same
 * request code; these refill the views when they accept the code. Pro-only options are dimmed
 * last, and onUpgradedToPro unlocks them.
 */
package com.pririrex.csbw.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pririrex.csbw.AppearanceActivity;
import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.BackOutShadIcons;
import com.pririrex.csbw.classes.BackOutShadIconsBarStyle;
import com.pririrex.csbw.classes.BackOutShadIconsMainBgText;
import com.pririrex.csbw.classes.BarSide;
import com.pririrex.csbw.classes.BarType;
import com.pririrex.csbw.classes.IconAndTitle;
import com.pririrex.csbw.classes.IconType;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.SearchType;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.Versions;
import com.pririrex.csbw.classes.VoiceSearchType;
import com.pririrex.csbw.classes.WeatherMode;
import com.pririrex.csbw.classes.WeatherTempType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SearchBarSettingsHelper {

	/**
	 * Color request codes
	 */
	private final static int COLOR_SIDE_BACKGROUND = 101;
	/**
	 * Request codes 101 to 120 are all distinct, so the code given to a dialog tells the matching
	 * result method which style field the returned value belongs to; each result method ignores
	 * codes outside its own switch and returns false for them.
	 */
	private final static int COLOR_SIDE_OUTLINE = 102;
	private final static int COLOR_DATE = 103;
	private final static int COLOR_DATE_SHADOW = 104;
	private final static int COLOR_WEATHER = 105;
	private final static int COLOR_ELEMENT = 106;
	private final static int COLOR_MAIN_BACKGROUND = 107;
	private final static int COLOR_TEXT = 108;
	private final static int COLOR_BACKGROUND = 109;
	private final static int COLOR_OUTLINE = 110;
	private final static int COLOR_LEFT = 111;
	private final static int COLOR_MIC = 112;
	private final static int COLOR_SHADOW = 113;

	/**
	 * Icon request codes
	 */
	private final static int ICON_LEFT = 114;
	/**
	 * The two custom codes go to the image picker and come back through onActivityResult, not
	 * iconDialogOk.
	 */
	private final static int ICON_LEFT_CUSTOM = 115;
	private final static int ICON_MIC = 116;
	private final static int ICON_MIC_CUSTOM = 117;
	/**
	 * Both app codes open the icon dialog with a list of launcher apps, and the choice returns
	 * through iconDialogOk.
	 */
	private final static int APP_DATE = 118;
	private final static int APP_SEARCH = 119;
	
	/**
	 * City request codes
	 */
	private final static int CITY_SEARCH = 120;

    /**
     * mStyle is always set; mBarStyle and mMainBgStyle refer to the same object cast to a subtype,
     * or are null when it is not that subtype, and every subtype-specific branch checks them.
     */
    private BackOutShadIcons mStyle;
    private BackOutShadIconsBarStyle mBarStyle;
    private BackOutShadIconsMainBgText mMainBgStyle;
    
    /**
     * The application context, taken in the constructor, is used for resources, strings and the
     * package manager, so the helper holds no activity.
     */
    private Context mContext;
    /**
     * Gets change notices and dialog requests; the host answers each dialog by calling the
     * matching result method with the same code.
     */
    private SearchBarSettingsHelperCallback mCallback;
    
    /**
     * App icons keyed by package name, kept for the life of the helper, so a package reached again
     * in the same list or a later app dialog reuses its bitmap.
     */
    private Map<String, Bitmap> mAppIconsCache = new HashMap<>();
    
    /**
     * The four bar type switches behave as one radio group; that rule is kept by their listeners,
     * not by the layout.
     */
    private Switch mTypeDefaultUse;
    private Switch mTypeFlatUse;
    /**
     * Each panel and "Pro" label pair is dimmed or shown by applyAppVersion when the app is not
     * pro.
     */
    private ViewGroup mTypePixelPanel;
    private View mTypePixelPro;
    private Switch mTypePixelUse;
    private ViewGroup mTypeRoundedPanel;
    private View mTypeRoundedPro;
    private Switch mTypeRoundedUse;
    /**
     * Shown and hidden per bar type by applyBarType.
     */
    private View mPixelPanel;
    private View mFlatRoundedPanel;
    private Spinner mBarSide;
    private Switch mSideBackgroundUse;
    private ImageView mSideBackgroundColor;
    private Switch mSideOutlineUse;
    private ImageView mSideOutlineColor;
    private Spinner mSideOutlineWidth;
    private Switch mDateUse;
    private ImageView mDateColor;
    private ImageView mDateApp;
    private Switch mDateShadowUse;
    private ImageView mDateShadowColor;
    /**
     * Hidden by the weather listener whenever a city is involved, and shown again when weather is
     * off.
     */
    private View mDateFormatPanel;
    private Spinner mDateFormat;
    private Spinner mWeatherMode;
    private ImageView mWeatherColor;
    private Spinner mWeatherTempType;
    /**
     * Relabeled by applyBarType to say square for FLAT and circle for ROUNDED.
     */
    private TextView mElementColorText;
    private ImageView mElementColor;
    private TextView mElementShadowText;
    private Switch mElementShadowUse;
    private Switch mMainBackgroundUse;
    private ImageView mMainBackgroundColor;
    private ImageView mTextColor;
    private ViewGroup mSearchTypePanel;
    private Spinner mSearchType;
    private ViewGroup mVoiceSearchTypePanel;
    private Spinner mVoiceSearchType;
    private Switch mBackgroundUse;
    private ImageView mBackgroundColor;
    private Switch mOutlineUse;
    private ImageView mOutlineColor;
    private ViewGroup mOutlineWidthPanel;
    private View mOutlineWidthPro;
    private Spinner mOutlineWidth;
    private ViewGroup mShadowPanel;
    private View mShadowPro;
    private Switch mShadowUse;
    private ImageView mShadowColor;
    private Switch mLeftIconUse;
    private ImageView mLeftIcon;
    private ImageView mLeftIconColor;
    private View mLeftIconDisplayLastUsedSearchPanel;
    private Switch mLeftIconDisplayLastUsedSearchUse;
    /**
     * Hidden for the NEXUS bar type and shown for all others by applyBarType.
     */
    private View mMicIconPanel;
    private Switch mMicIconUse;
    private ImageView mMicIcon;
    private ImageView mMicIconColor;

	/**
	 * rootView must contain every id looked up below. The style must not be null, since it is
	 * narrowed and read at once.
	 */
	@SuppressWarnings("ConstantConditions")
	public SearchBarSettingsHelper(Context context, View rootView, BackOutShadIcons style, SearchBarSettingsHelperCallback callback) {

		// The application context is kept instead of the given one, so the helper keeps no
		// reference to the activity.
		mContext = context.getApplicationContext();

        View barStyle = rootView.findViewById(R.id.barStyle);
        View mainBgText = rootView.findViewById(R.id.mainBgText);

        mTypeDefaultUse = (Switch)rootView.findViewById(R.id.swTypeDefault);
        mTypeFlatUse = (Switch)rootView.findViewById(R.id.swTypeFlat);
        mTypePixelPanel = (ViewGroup)rootView.findViewById(R.id.typePixel);
        mTypePixelPro = rootView.findViewById(R.id.tvTypePixelPro);
        mTypePixelUse = (Switch)rootView.findViewById(R.id.swTypePixel);
        mTypeRoundedPanel = (ViewGroup)rootView.findViewById(R.id.typeRounded);
        mTypeRoundedPro = rootView.findViewById(R.id.tvTypeRoundedPro);
        mTypeRoundedUse = (Switch)rootView.findViewById(R.id.swTypeRounded);

        mPixelPanel = rootView.findViewById(R.id.pixel);
        mFlatRoundedPanel = rootView.findViewById(R.id.flatRounded);

        mBarSide = (Spinner)rootView.findViewById(R.id.spBarSide);

        mSideBackgroundUse = (Switch) rootView.findViewById(R.id.swSideBackground);
        mSideBackgroundColor = (ImageView) rootView.findViewById(R.id.ivSideBackground);

        mSideOutlineUse = (Switch)rootView.findViewById(R.id.swSideOutline);
        mSideOutlineColor = (ImageView) rootView.findViewById(R.id.ivSideOutline);
        mSideOutlineWidth = (Spinner)rootView.findViewById(R.id.spSideOutlineWidth);

        mDateUse = (Switch)rootView.findViewById(R.id.swDate);
        mDateColor = (ImageView) rootView.findViewById(R.id.ivDate);
        mDateApp = (ImageView) rootView.findViewById(R.id.ivDateApp);
        mDateShadowUse = (Switch)rootView.findViewById(R.id.swDateShadow);
        mDateShadowColor = (ImageView) rootView.findViewById(R.id.ivDateShadow);
        mDateFormatPanel = rootView.findViewById(R.id.dateFormat);
        mDateFormat = (Spinner)rootView.findViewById(R.id.spDateFormat);

        mWeatherMode = (Spinner)rootView.findViewById(R.id.spWeatherMode);
        mWeatherColor = (ImageView) rootView.findViewById(R.id.ivWeather);
        mWeatherTempType = (Spinner)rootView.findViewById(R.id.spWeatherTempType);

        mElementColorText = (TextView) rootView.findViewById(R.id.tvElementColor);
        mElementColor = (ImageView) rootView.findViewById(R.id.ivElementColor);
        mElementShadowText = (TextView) rootView.findViewById(R.id.tvElementShadow);
        mElementShadowUse = (Switch)rootView.findViewById(R.id.swElementShadow);

        mMainBackgroundUse = (Switch)rootView.findViewById(R.id.swMainBackground);
        mMainBackgroundColor = (ImageView) rootView.findViewById(R.id.ivMainBackground);

        mTextColor = (ImageView) rootView.findViewById(R.id.ivTextColor);

        mSearchTypePanel = (ViewGroup)rootView.findViewById(R.id.searchType);
        mSearchType = (Spinner)rootView.findViewById(R.id.spSearchType);

        mVoiceSearchTypePanel = (ViewGroup)rootView.findViewById(R.id.voiceSearchType);
        mVoiceSearchType = (Spinner)rootView.findViewById(R.id.spVoiceSearchType);

        mBackgroundUse = (Switch)rootView.findViewById(R.id.swBackground);
        mBackgroundColor = (ImageView) rootView.findViewById(R.id.ivBackground);

        mOutlineUse = (Switch)rootView.findViewById(R.id.swOutline);
        mOutlineColor = (ImageView) rootView.findViewById(R.id.ivOutline);
        mOutlineWidthPanel = (ViewGroup)rootView.findViewById(R.id.outlineWidth);
        mOutlineWidthPro = rootView.findViewById(R.id.tvOutlineWidthPro);
        mOutlineWidth = (Spinner)rootView.findViewById(R.id.spOutlineWidth);

        mShadowPanel = (ViewGroup)rootView.findViewById(R.id.shadow);
        mShadowPro = rootView.findViewById(R.id.tvShadowPro);
        mShadowUse = (Switch)rootView.findViewById(R.id.swShadow);
        mShadowColor = (ImageView) rootView.findViewById(R.id.ivShadow);

        mLeftIconUse = (Switch)rootView.findViewById(R.id.swLeftIcon);
        mLeftIcon = (ImageView) rootView.findViewById(R.id.ivLeftIcon);
        mLeftIconColor = (ImageView) rootView.findViewById(R.id.ivLeftIconColor);
        mLeftIconDisplayLastUsedSearchPanel = rootView.findViewById(R.id.leftIconDisplayLastUsedSearch);
        mLeftIconDisplayLastUsedSearchUse = (Switch)rootView.findViewById(R.id.swLeftIconDisplayLastUsedSearch);

        mMicIconPanel = rootView.findViewById(R.id.micIcon);
        mMicIconUse = (Switch)rootView.findViewById(R.id.swMicIcon);
        mMicIcon = (ImageView) rootView.findViewById(R.id.ivMicIcon);
        mMicIconColor = (ImageView) rootView.findViewById(R.id.ivMicIconColor);

        mStyle = style;
		mCallback = callback;
        // A style may be both subtypes, one of them, or neither; each null field later skips its
        // section in loading, listeners and result handling.
        if(style instanceof BackOutShadIconsBarStyle)
            mBarStyle = (BackOutShadIconsBarStyle)style;
        if(style instanceof BackOutShadIconsMainBgText)
            mMainBgStyle = (BackOutShadIconsMainBgText)style;

        // Bar-only panels are hidden when the style has no bar subtype; applyBarType in
        // loadSettings then narrows the pixel and flat/rounded panels further by bar type.
        barStyle.setVisibility(mBarStyle == null ? View.GONE : View.VISIBLE);
        mPixelPanel.setVisibility(mBarStyle == null ? View.GONE : View.VISIBLE);
        mFlatRoundedPanel.setVisibility(mBarStyle == null ? View.GONE : View.VISIBLE);
        mSearchTypePanel.setVisibility(mBarStyle == null ? View.GONE : View.VISIBLE);
        mVoiceSearchTypePanel.setVisibility(mBarStyle == null ? View.GONE : View.VISIBLE);
        mLeftIconDisplayLastUsedSearchPanel.setVisibility(mBarStyle == null ? View.GONE : View.VISIBLE);
        mainBgText.setVisibility(mMainBgStyle == null ? View.GONE : View.VISIBLE);

        // Views are filled before listeners exist, so the first setChecked and setSelection calls
        // cannot write back into the style or report a change.
        loadSettings();
        setListeners();

		// Runs after setListeners because it replaces panel click listeners and enables or
		// disables their children, which must already hold their loaded state.
		applyAppVersion(PrefManager.getInstance().isPro());

	}

	@SuppressWarnings("ConstantConditions")
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == ICON_LEFT_CUSTOM || requestCode == ICON_MIC_CUSTOM) {

			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				Uri iconUri = data.getData();

				// The picked image is copied into a private file under a random numeric name;
				// Long.toString can yield a leading minus sign, such as "-42". Only the name is
				// stored on the style.
				String fileName = Long.toString(new Random().nextLong());
				Utils.saveUriToPrivateFile(mContext, iconUri, fileName);

				if(requestCode == ICON_LEFT_CUSTOM) {
					mStyle.leftIcon = IconType.CUSTOM;
					mStyle.leftIconCustomFile = fileName;
				} else {
					mStyle.micIcon = IconType.CUSTOM;
					mStyle.micIconCustomFile = fileName;
				}

				// Reloading redraws the left or mic swatch from the new file, tinted with its
				// current color.
				loadSettings();
				settingsChanged();
			}

            return true;

		}

        return false;

	}

	/**
	 * Bar and main-background codes dereference mBarStyle or mMainBgStyle without a check; those
	 * codes are only sent by listeners attached when that subtype is present.
	 */
	public boolean colorDialogOk(int requestCode, int color) {

		boolean changed = true;

		switch (requestCode) {
			case COLOR_SIDE_BACKGROUND: mBarStyle.sideBackgroundColor = color; break;
			case COLOR_SIDE_OUTLINE: mBarStyle.sideOutlineColor = color; break;
			case COLOR_DATE: mBarStyle.dateColor = color; break;
			case COLOR_DATE_SHADOW: mBarStyle.dateShadowColor = color; break;
			case COLOR_WEATHER: mBarStyle.weatherColor = color; break;
			case COLOR_ELEMENT: mBarStyle.elementColor = color; break;
			case COLOR_MAIN_BACKGROUND: mMainBgStyle.mainBackgroundColor = color; break;
			case COLOR_TEXT: mMainBgStyle.textColor = color; break;
			// The background color goes through setBackgroundColor because the target field
			// depends on the current bar type.
			case COLOR_BACKGROUND: setBackgroundColor(color); break;
			case COLOR_OUTLINE: mStyle.outlineColor = color; break;
			case COLOR_LEFT: mStyle.leftIconColor = color; break;
			case COLOR_MIC: mStyle.micIconColor = color; break;
			case COLOR_SHADOW: mStyle.shadowColor = color; break;
			default: changed = false; break;
		}

		if(changed) {
			loadSettings();
			settingsChanged();
		}

		return changed;

	}

	/**
	 * icon.id for the left and mic codes must name an IconType constant, or valueOf throws.
	 * Choosing CUSTOM leaves the style unchanged and opens the image picker; the file arrives
	 * later through onActivityResult.
	 */
	public boolean iconDialogOk(int requestCode, IconAndTitle icon) {

		boolean changed = true;

		switch (requestCode) {
			case ICON_LEFT:
				IconType typeLeft = IconType.valueOf(icon.id);
				if(typeLeft == IconType.CUSTOM)
					showImageDialog(ICON_LEFT_CUSTOM, mContext.getString(R.string.left_icon));
				else mStyle.leftIcon = typeLeft;
				break;
			case ICON_MIC:
				IconType typeMic = IconType.valueOf(icon.id);
				if(typeMic == IconType.CUSTOM)
					showImageDialog(ICON_MIC_CUSTOM, mContext.getString(R.string.mic_icon));
				else mStyle.micIcon = typeMic;
				break;
			case APP_DATE:
				// The reset entry built in showAppsDialog has a null id, so it clears dateApp, and
				// loadSettings then shows the default icon.
				mBarStyle.dateApp = icon.id != null ? new TitleAndId(icon.id, icon.title) : null;
				loadSettings();
				break;
			case APP_SEARCH:
				// Selecting an app switches search to APP; the reload adds the app's title to the
				// search type spinner at index 2.
				mBarStyle.searchType = SearchType.APP;
				mBarStyle.searchApp = new TitleAndId(icon.id, icon.title);
				loadSettings();
				break;
			default: changed = false; break;
		}

		if(changed) {
			loadSettings();
			settingsChanged();
		}

		return changed;

	}

	/**
	 * city must not be null. Its id and title are copied into a new object rather than kept.
	 */
	public boolean cityDialogOk(int requestCode, TitleAndId city) {

		boolean changed = true;

		switch (requestCode) {
			case CITY_SEARCH:
				// Setting CITY here and reloading puts the city title at spinner position 1 and
				// selects it.
				mBarStyle.weatherMode = WeatherMode.CITY;
				mBarStyle.weatherCity = new TitleAndId(city.id, city.title);
				loadSettings();
				break;
			default: changed = false; break;
		}

		if(changed) {
			loadSettings();
			settingsChanged();
		}

		return changed;

	}

	/**
	 * Pushes every style value into the views and rebuilds the date format, weather mode, search
	 * type and voice search adapters from resources on each call. It runs at construction and
	 * after each accepted dialog result.
	 */
	private void loadSettings() {

		if(mBarStyle != null) {
			
			// barType holds one value, so at most one of the four switches ends up checked.
			mTypeDefaultUse.setChecked(mBarStyle.barType == BarType.RECTANGLE);
			mTypeFlatUse.setChecked(mBarStyle.barType == BarType.FLAT);
			mTypePixelUse.setChecked(mBarStyle.barType == BarType.NEXUS);
			mTypeRoundedUse.setChecked(mBarStyle.barType == BarType.ROUNDED);

			// Spinner positions map to BarSide ordinals, so the entry array must be in enum order;
			// the listener maps back with values()[position].
			mBarSide.setSelection(mBarStyle.barSide.ordinal());

			mSideBackgroundUse.setChecked(mBarStyle.sideBackgroundUse);
			mSideBackgroundColor.setImageBitmap(Utils.getColorRect(mContext, mBarStyle.sideBackgroundColor));

			mSideOutlineUse.setChecked(mBarStyle.sideOutlineUse);
			mSideOutlineColor.setImageBitmap(Utils.getColorRect(mContext, mBarStyle.sideOutlineColor));
			// Widths 1 to 10 map to positions 0 to 9; for example, width 3 selects position 2. A
			// width outside that range leaves the spinner on its current position.
			if (mBarStyle.sideOutlineWidth >= 1 && mBarStyle.sideOutlineWidth <= 10)
				mSideOutlineWidth.setSelection(mBarStyle.sideOutlineWidth - 1);

			mDateUse.setChecked(mBarStyle.dateUse);
			mDateColor.setImageBitmap(Utils.getColorRect(mContext, mBarStyle.dateColor));
			// Shows the chosen app's icon, or a blacked default drawable when no app is set,
			// framed on a white square.
			Bitmap dateIcon = mBarStyle.dateApp != null ?
					Utils.getAppIcon(mBarStyle.dateApp.id, mContext.getPackageManager()) :
					Utils.getBlackedIcon(mContext, R.drawable.url);
			mDateApp.setImageBitmap(Utils.getIconRect(mContext, dateIcon, Color.WHITE));
			mDateShadowUse.setChecked(mBarStyle.dateShadowUse);
			mDateShadowColor.setImageBitmap(Utils.getColorRect(mContext, mBarStyle.dateShadowColor));

			// Each entry is shown as today's date in that format, with newlines turned into " // "
			// so it fits one spinner row. The stored format is matched ignoring case; with no
			// match, position 0 is selected.
			String[] dateFormatSource = mContext.getResources().getStringArray(R.array.date_format_entries);
			String[] dateFormat = new String[dateFormatSource.length];
			int dateFormatIdx = 0;
			Date d = new Date(System.currentTimeMillis());
			for (int i = 0; dateFormatSource.length > i; i++) {
				String format = dateFormatSource[i];
				if(format.equalsIgnoreCase(mBarStyle.dateFormat))
					dateFormatIdx = i;
				dateFormat[i] = Utils.formatDate(format, d).replace("\n", " // ");
			}
			List<String> dateFormatList = new ArrayList<>();
			Collections.addAll(dateFormatList, dateFormat);
			ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<>(mContext, R.layout.item_dark_right_aligned_spinner_dropdown_item, dateFormatList);
			mDateFormat.setAdapter(dateFormatAdapter);
			mDateFormat.setSelection(dateFormatIdx);

			List<String> weatherModesList = new ArrayList<>();
			Collections.addAll(weatherModesList, mContext.getResources().getStringArray(R.array.weather_mode_entries));

			// With a city stored, its title is inserted at index 1 and the city is kept in the
			// spinner's tag. The last position therefore still means "choose a city", and position
			// 1 means the stored city.
			TitleAndId searchCity = mBarStyle.weatherMode == WeatherMode.CITY ? mBarStyle.weatherCity : null;
			if (searchCity != null) {
				weatherModesList.add(1, searchCity.title);
				mWeatherMode.setTag(searchCity);
			} else mWeatherMode.setTag(null);

			ArrayAdapter<String> weatherModeAdapter = new ArrayAdapter<>(mContext, R.layout.item_dark_right_aligned_spinner_dropdown_item, weatherModesList);
			mWeatherMode.setAdapter(weatherModeAdapter);
			// OFF selects position 0; any other mode selects position 1, the stored city when one
			// was inserted.
			if (mBarStyle.weatherMode == WeatherMode.OFF)
				mWeatherMode.setSelection(0);
			else mWeatherMode.setSelection(1);

			mWeatherColor.setImageBitmap(Utils.getColorRect(mContext, mBarStyle.weatherColor));
			mWeatherTempType.setSelection(mBarStyle.weatherTempType.ordinal());

			// Non-animated, so the panels simply match the loaded bar type.
			applyBarType(mBarStyle.barType, false);

			List<String> searchTypesList = new ArrayList<>();
			Collections.addAll(searchTypesList, mContext.getResources().getStringArray(R.array.search_type_entries));

			// Same pattern as weather: a chosen app's title goes in at index 2, with the app in
			// the tag. The selection uses the enum ordinal, so entries before index 2 must follow
			// SearchType order.
			TitleAndId searchApp = mBarStyle.searchType == SearchType.APP ? mBarStyle.searchApp : null;
			if (searchApp != null) {
				searchTypesList.add(2, searchApp.title);
				mSearchType.setTag(searchApp);
			} else mSearchType.setTag(null);

			ArrayAdapter<String> searchTypeAdapter = new ArrayAdapter<>(mContext, R.layout.item_dark_right_aligned_spinner_dropdown_item, searchTypesList);
			mSearchType.setAdapter(searchTypeAdapter);
			mSearchType.setSelection(mBarStyle.searchType.ordinal());

			List<String> voiceSearchTypesList = new ArrayList<>();
			Collections.addAll(voiceSearchTypesList, mContext.getResources().getStringArray(R.array.voice_search_type_entries));
			ArrayAdapter<String> voiceSearchTypeAdapter = new ArrayAdapter<>(mContext, R.layout.item_dark_right_aligned_spinner_dropdown_item, voiceSearchTypesList);
			mVoiceSearchType.setAdapter(voiceSearchTypeAdapter);
			mVoiceSearchType.setSelection(mBarStyle.voiceSearchType.ordinal());

            // The voice search panel is hidden below Jelly Bean even though the constructor made
            // it visible for bar styles.
            if (!Versions.isJellyBean())
                mVoiceSearchTypePanel.setVisibility(View.GONE);

			mElementColor.setImageBitmap(Utils.getColorRect(mContext, mBarStyle.elementColor));
			mElementShadowUse.setChecked(mBarStyle.elementShadowUse);

            mLeftIconDisplayLastUsedSearchUse.setChecked(mBarStyle.leftIconDisplayLastUsedSearch);

		}
		
		if(mMainBgStyle != null) {
			
			mMainBackgroundUse.setChecked(mMainBgStyle.mainBackgroundUse);
			mMainBackgroundColor.setImageBitmap(Utils.getColorRect(mContext, mMainBgStyle.mainBackgroundColor));
			mTextColor.setImageBitmap(Utils.getColorRect(mContext, mMainBgStyle.textColor));
			
		}

		mBackgroundUse.setChecked(mStyle.backgroundUse);
		// Read through getBackgroundColor so the swatch shows the field used by the current bar
		// type.
		mBackgroundColor.setImageBitmap(Utils.getColorRect(mContext, getBackgroundColor()));

		mOutlineUse.setChecked(mStyle.outlineUse);
		mOutlineColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.outlineColor));
		// Same 1 to 10 width to position mapping as the side outline width.
		if (mStyle.outlineWidth >= 1 && mStyle.outlineWidth <= 10)
			mOutlineWidth.setSelection(mStyle.outlineWidth - 1);

		mShadowUse.setChecked(mStyle.shadowUse);
		mShadowColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.shadowColor));

		mLeftIconUse.setChecked(mStyle.leftIconUse);
		Bitmap icon;
		// A custom icon with a saved file is drawn tinted with its color on a contrasting frame. A
		// CUSTOM type with an empty file name falls through to the built-in drawing.
		if (mStyle.leftIcon == IconType.CUSTOM && !TextUtils.isEmpty(mStyle.leftIconCustomFile)) {
			Bitmap coloredIcon = Utils.getColoredBitmapByIcon(mContext, mStyle.leftIcon, mStyle.leftIconCustomFile, mStyle.leftIconColor);
			// The frame is black only for a pure white icon color, so a white icon stays visible;
			// any other color, transparent included, gets a white frame.
			final int color = mStyle.leftIconColor == Color.WHITE ? Color.BLACK : Color.WHITE;
			icon = Utils.getIconRect(mContext, coloredIcon, color);
		} else icon = Utils.getIconRect(mContext, mStyle.leftIcon);
		mLeftIcon.setImageBitmap(icon);
		mLeftIconColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.leftIconColor));

		mMicIconUse.setChecked(mStyle.micIconUse);
		if (mStyle.micIcon == IconType.CUSTOM && !TextUtils.isEmpty(mStyle.micIconCustomFile)) {
			Bitmap coloredIcon = Utils.getColoredBitmapByIcon(mContext, mStyle.micIcon, mStyle.micIconCustomFile, mStyle.micIconColor);
			final int micColor = mStyle.micIconColor == Color.WHITE ? Color.BLACK : Color.WHITE;
			icon = Utils.getIconRect(mContext, coloredIcon, micColor);
		} else icon = Utils.getIconRect(mContext, mStyle.micIcon);
		mMicIcon.setImageBitmap(icon);
		mMicIconColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.micIconColor));

	}

	/**
	 * Each handler writes one style field and calls settingsChanged. Swatch clicks open the color
	 * dialog seeded with the current value, and the result comes back through colorDialogOk.
	 */
	private void setListeners() {

		if(mBarStyle != null) {
			
			// Checking one type unchecks the other three. Each of those fires its own listener
			// with false, which does nothing because this switch is now checked. Only then are
			// barType, the change notice and the panel animation applied.
			mTypeDefaultUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mTypeFlatUse.setChecked(false);
						mTypePixelUse.setChecked(false);
                        mTypeRoundedUse.setChecked(false);
						mBarStyle.barType = BarType.RECTANGLE;
						settingsChanged();
						applyBarType(mBarStyle.barType, true);
					} else {
						// If the user turns off the only checked type, Default is checked again.
						// Its listener then sets RECTANGLE, so the bar never ends with no type.
						if (!mTypeFlatUse.isChecked() && !mTypePixelUse.isChecked() && !mTypeRoundedUse.isChecked())
							mTypeDefaultUse.setChecked(true);
					}
				}
			});
			
			mTypeFlatUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mTypeDefaultUse.setChecked(false);
						mTypePixelUse.setChecked(false);
                        mTypeRoundedUse.setChecked(false);
						mBarStyle.barType = BarType.FLAT;
						settingsChanged();
						applyBarType(mBarStyle.barType, true);
					} else {
						if (!mTypeDefaultUse.isChecked() && !mTypePixelUse.isChecked() && !mTypeRoundedUse.isChecked())
							mTypeDefaultUse.setChecked(true);
					}
				}
			});
			
			mTypePixelUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mTypeFlatUse.setChecked(false);
						mTypeDefaultUse.setChecked(false);
                        mTypeRoundedUse.setChecked(false);
						mBarStyle.barType = BarType.NEXUS;
						settingsChanged();
						applyBarType(mBarStyle.barType, true);
					} else {
						if (!mTypeFlatUse.isChecked() && !mTypeDefaultUse.isChecked() && !mTypeRoundedUse.isChecked())
							mTypeDefaultUse.setChecked(true);
					}
				}
			});

            mTypeRoundedUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mTypeFlatUse.setChecked(false);
                        mTypeDefaultUse.setChecked(false);
                        mTypePixelUse.setChecked(false);
                        mBarStyle.barType = BarType.ROUNDED;
                        settingsChanged();
                        applyBarType(mBarStyle.barType, true);
                    } else {
                        if (!mTypeDefaultUse.isChecked() && !mTypeFlatUse.isChecked() && !mTypePixelUse.isChecked())
                            mTypeDefaultUse.setChecked(true);
                    }
                }
            });

			mBarSide.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner position is used directly as the BarSide ordinal.
					mBarStyle.barSide = BarSide.values()[position];
					settingsChanged();
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			mSideBackgroundUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mBarStyle.sideBackgroundUse = isChecked;
					settingsChanged();
				}
			});
			mSideBackgroundColor.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showColorDialog(COLOR_SIDE_BACKGROUND, mBarStyle.sideBackgroundColor, false);
				}
			});

			mSideOutlineUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mBarStyle.sideOutlineUse = isChecked;
					settingsChanged();
				}
			});
			mSideOutlineColor.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showColorDialog(COLOR_SIDE_OUTLINE, mBarStyle.sideOutlineColor, false);
				}
			});
			mSideOutlineWidth.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 means width 1, up to position 9 meaning width 10, the inverse of
					// the mapping in loadSettings.
					mBarStyle.sideOutlineWidth = position + 1;
					settingsChanged();
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			mDateUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mBarStyle.dateUse = isChecked;
					settingsChanged();
				}
			});
			mDateColor.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showColorDialog(COLOR_DATE, mBarStyle.dateColor, false);
				}
			});

			mDateApp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// true adds the reset entry, so the date app can also be cleared.
					showAppsDialog(APP_DATE, mContext.getString(R.string.choose_app), true);
				}
			});
			mDateShadowUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mBarStyle.dateShadowUse = isChecked;
					settingsChanged();
				}
			});
			mDateShadowColor.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showColorDialog(COLOR_DATE_SHADOW, mBarStyle.dateShadowColor, false);
				}
			});
			// The raw format strings are read once here. The spinner shows formatted samples, but
			// the style stores the format at the same index, since both arrays share order and
			// length.
			final String[] dateFormatEntires = mContext.getResources().getStringArray(R.array.date_format_entries);
			mDateFormat.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					mBarStyle.dateFormat = dateFormatEntires[position];
					settingsChanged();
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			mWeatherMode.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The last entry opens the city dialog without changing the style;
					// cityDialogOk then stores the city and reloads, which moves the selection to
					// position 1.
					if (position == parent.getCount() - 1) {
						showCityDialog(CITY_SEARCH, mContext.getString(R.string.choose_city));
						mDateFormatPanel.setVisibility(View.GONE);
					} else if (position == 1) {
						mBarStyle.weatherMode = WeatherMode.CITY;
						mBarStyle.weatherCity = (TitleAndId) mWeatherMode.getTag();
						settingsChanged();
						mDateFormatPanel.setVisibility(View.GONE);
					} else {
						mBarStyle.weatherMode = WeatherMode.OFF;
						mBarStyle.weatherCity = null;
						settingsChanged();
						mDateFormatPanel.setVisibility(View.VISIBLE);
					}
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			mWeatherColor.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showColorDialog(COLOR_WEATHER, mBarStyle.weatherColor, false);
				}
			});
			mWeatherTempType.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					mBarStyle.weatherTempType = WeatherTempType.values()[position];
					settingsChanged();
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			mSearchType.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The last entry opens the app list without the reset option. Position 2
					// restores the app from the tag, and other positions map straight to
					// SearchType by ordinal.
					if (position == parent.getCount() - 1)
						showAppsDialog(APP_SEARCH, mContext.getString(R.string.choose_app), false);
					else if (position == 2) {
						mBarStyle.searchType = SearchType.APP;
						mBarStyle.searchApp = (TitleAndId) mSearchType.getTag();
						settingsChanged();
					} else {
						mBarStyle.searchType = SearchType.values()[position];
						settingsChanged();
					}
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});

            mVoiceSearchType.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map directly to VoiceSearchType ordinals.
                    mBarStyle.voiceSearchType = VoiceSearchType.values()[position];
                    settingsChanged();
                }
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            mElementColor.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    showColorDialog(COLOR_ELEMENT, mBarStyle.elementColor, false);
                }
            });
            mElementShadowUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mBarStyle.elementShadowUse = isChecked;
                    settingsChanged();
                }
            });

            mLeftIconDisplayLastUsedSearchUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mBarStyle.leftIconDisplayLastUsedSearch = isChecked;
                    settingsChanged();
                }
            });
			
		}

		if(mMainBgStyle != null) {
			
			mMainBackgroundUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mMainBgStyle.mainBackgroundUse = isChecked;
					settingsChanged();
				}
			});
			mMainBackgroundColor.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showColorDialog(COLOR_MAIN_BACKGROUND, mMainBgStyle.mainBackgroundColor, false);
				}
			});

			mTextColor.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showColorDialog(COLOR_TEXT, mMainBgStyle.textColor, false);
				}
			});
			
		}

        mBackgroundUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mStyle.backgroundUse = isChecked;
                settingsChanged();
            }
        });
        
        mBackgroundColor.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showColorDialog(COLOR_BACKGROUND, getBackgroundColor(), false);
            }
        });

		mOutlineUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mStyle.outlineUse = isChecked;
				settingsChanged();
			}
		});
		
		mOutlineColor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showColorDialog(COLOR_OUTLINE, mStyle.outlineColor, false);
			}
		});

		mOutlineWidth.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mStyle.outlineWidth = position + 1;
				settingsChanged();
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		mShadowUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mStyle.shadowUse = isChecked;
				settingsChanged();
			}
		});

		mShadowColor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showColorDialog(COLOR_SHADOW, mStyle.shadowColor, false);
			}
		});

		mLeftIconUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mStyle.leftIconUse = isChecked;
				settingsChanged();
                // The last-used-search option is shown only while the left icon is on and the
                // style has bar settings.
                if (isChecked && mBarStyle != null)
                    mLeftIconDisplayLastUsedSearchPanel.setVisibility(View.VISIBLE);
                else mLeftIconDisplayLastUsedSearchPanel.setVisibility(View.GONE);
			}
		});
		
		mLeftIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice returns through iconDialogOk. Picking CUSTOM there opens the image
				// picker instead of setting a type.
				ArrayList<IconAndTitle> icons = new ArrayList<>();
				icons.add(Utils.getIconAndTitle(mContext, IconType.G_COLOR));
				icons.add(Utils.getIconAndTitle(mContext, IconType.G_LINES));
				icons.add(Utils.getIconAndTitle(mContext, IconType.LOGO_COLOR));
				icons.add(Utils.getIconAndTitle(mContext, IconType.LOGO_LINES));
				icons.add(Utils.getIconAndTitle(mContext, IconType.MAGNIFIER));
				icons.add(Utils.getIconAndTitle(mContext, IconType.CUSTOM));
				showIconDialog(ICON_LEFT, mContext.getString(R.string.left_icon), icons);
			}
		});
		
		mLeftIconColor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A transparent color is offered as white in the dialog. The true flag is passed
				// through to the host's color dialog as checkLimitedAlpha.
				showColorDialog(COLOR_LEFT, mStyle.leftIconColor != Color.TRANSPARENT ? mStyle.leftIconColor : Color.WHITE, true);
			}
		});

		mMicIconUse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mStyle.micIconUse = isChecked;
				settingsChanged();
			}
		});
		
		mMicIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mic has its own set of built-in choices plus CUSTOM, handled the same way as
				// the left icon.
				ArrayList<IconAndTitle> icons = new ArrayList<>();
				icons.add(Utils.getIconAndTitle(mContext, IconType.MIC_COLOR));
				icons.add(Utils.getIconAndTitle(mContext, IconType.MIC_LINES));
                icons.add(Utils.getIconAndTitle(mContext, IconType.MIC_ASSISTANT));
				icons.add(Utils.getIconAndTitle(mContext, IconType.CUSTOM));
				showIconDialog(ICON_MIC, mContext.getString(R.string.mic_icon), icons);
			}
		});
		
		mMicIconColor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showColorDialog(COLOR_MIC, mStyle.micIconColor != Color.TRANSPARENT ? mStyle.micIconColor : Color.WHITE, true);
			}
		});

	}
	
	/**
	 * Called animated only from the type switches; loadSettings sets visibility directly.
	 * Animations use the platform's medium animation time. Any BarType without a case throws.
	 */
	private void applyBarType(BarType type, boolean animated) {
		switch (type) {
		case RECTANGLE:
			if(animated) {
                Utils.hideAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mPixelPanel);
                Utils.hideAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mFlatRoundedPanel);
                Utils.showAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mMicIconPanel);
			} else {
                mPixelPanel.setVisibility(View.GONE);
                mFlatRoundedPanel.setVisibility(View.GONE);
                mMicIconPanel.setVisibility(View.VISIBLE);
			}
			break;
		case FLAT:
        case ROUNDED:
			if(animated) {
                Utils.hideAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mPixelPanel);
                Utils.showAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mFlatRoundedPanel);
                Utils.showAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mMicIconPanel);
			} else {
                mPixelPanel.setVisibility(View.GONE);
                mFlatRoundedPanel.setVisibility(View.VISIBLE);
                mMicIconPanel.setVisibility(View.VISIBLE);
			}
			// FLAT and ROUNDED share one panel, and only its labels change between square and
			// circle.
			mElementColorText.setText(type == BarType.FLAT ? R.string.square_color : R.string.circle_color);
			mElementShadowText.setText(type == BarType.FLAT ? R.string.square_shadow : R.string.circle_shadow);
			break;
		case NEXUS:
			if(animated) {
                Utils.showAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mPixelPanel);
                Utils.hideAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mFlatRoundedPanel);
                Utils.hideAnimated(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime), mMicIconPanel);
			} else {
                mPixelPanel.setVisibility(View.VISIBLE);
                mFlatRoundedPanel.setVisibility(View.GONE);
                mMicIconPanel.setVisibility(View.GONE);
			}
			break;
		default: throw new RuntimeException(String.format("Can't apply bar type %s", type));
		}
	}

	/**
	 * Lists launcher activities, each keyed by package name. An app with several launcher entries
	 * appears several times and reuses one cached icon.
	 */
	private void showAppsDialog(int code, String title, boolean addResetOption) {

		ArrayList<IconAndTitle> appsList = new ArrayList<>();
		// The reset entry has a null id and icon, and iconDialogOk reads the null id as clearing
		// the date app.
		if(addResetOption)
			appsList.add(new IconAndTitle(null, null, mContext.getString(R.string.reset_icon)));

        PackageManager pm = mContext.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> riList = pm.queryIntentActivities(mainIntent, 0);

        for(ResolveInfo ri : riList) {
            IconAndTitle iat = getIconAndTitle(ri, pm);
            if (iat != null) appsList.add(iat);
        }

        // Sorting ignores case and includes the reset entry, so that entry is placed by its title
        // rather than kept first.
        Collections.sort(appsList, new Comparator<IconAndTitle>() {
            @Override
            public int compare(IconAndTitle lhs, IconAndTitle rhs) {
                return lhs.title.compareToIgnoreCase(rhs.title);
            }
        });

        showIconDialog(code, title, appsList);
		
	}

	/**
	 * The wrappers below forward straight to the callback, which is not null-checked here, unlike
	 * settingsChanged.
	 */
	private void showColorDialog(final int code, int defColor, final boolean checkLimitedAlpha) {
		mCallback.showColorDialog(code, defColor, checkLimitedAlpha);
	}

	private void showIconDialog(int code, String title, ArrayList<IconAndTitle> resources) {
		mCallback.showIconDialog(code, title, resources);
	}

	private void showConfirmationDialog(int code, String title, String message) {
		mCallback.showConfirmationDialog(code, title, message);
	}

	private void showCityDialog(int code, String title) {
		mCallback.showCityDialog(code, title);
	}

	private void showImageDialog(int code, String title) {
		mCallback.showImageDialog(code, title);
	}

	/**
	 * A null callback makes change notices silent; the style is still edited in place.
	 */
	private void settingsChanged() {
		if(mCallback != null)
			mCallback.settingsChanged();
	}

	/**
	 * Re-runs the gating with pro on, which removes the panel click listeners and restores full
	 * alpha.
	 */
	public void onUpgradedToPro() {
		applyAppVersion(true);
	}

	private void applyAppVersion(boolean pro) {

		// When not pro, one shared listener is put on every locked panel and asks the host to
		// confirm an upgrade with AppearanceActivity's request code. When pro, it is null and
		// clears those listeners.
		View.OnClickListener proClickListener = !pro ? new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showConfirmationDialog(AppearanceActivity.UPGRADE_TO_PRO, mContext.getString(R.string.upgrade_to_pro_for_unlock_options), mContext.getString(R.string.upgrade));
			}
		} : null;

        // Both pro-only type switches are dimmed and disabled on their own as well as through
        // their panels, so they cannot be toggled before an upgrade.
        mTypePixelUse.setAlpha(pro ? 1f : 0.5f);
		mTypePixelUse.setEnabled(pro);
		mTypeRoundedUse.setAlpha(pro ? 1f : 0.5f);
		mTypeRoundedUse.setEnabled(pro);
		mTypePixelPanel.setAlpha(!pro ? 0.5f : 1f);
		mTypePixelPanel.setOnClickListener(proClickListener);
		mTypePixelPro.setVisibility(!pro ? View.VISIBLE : View.GONE);
        Utils.disableEnableChilds(mTypePixelPanel, pro);
        mTypeRoundedPanel.setAlpha(!pro ? 0.5f : 1f);
        mTypeRoundedPanel.setOnClickListener(proClickListener);
        mTypeRoundedPro.setVisibility(!pro ? View.VISIBLE : View.GONE);
        Utils.disableEnableChilds(mTypeRoundedPanel, pro);

		mOutlineWidthPanel.setAlpha(!pro ? 0.5f : 1f);
		mOutlineWidthPanel.setOnClickListener(proClickListener);
		mOutlineWidthPro.setVisibility(!pro ? View.VISIBLE : View.GONE);
		Utils.disableEnableChilds(mOutlineWidthPanel, pro);

		mShadowPanel.setAlpha(!pro ? 0.5f : 1f);
		mShadowPanel.setOnClickListener(proClickListener);
		mShadowPro.setVisibility(pro ? View.GONE : View.VISIBLE);
		Utils.disableEnableChilds(mShadowPanel, pro);

	}

    /**
     * Returns null when the app's icon cannot be loaded, and showAppsDialog then leaves that app
     * out of the list.
     */
    private IconAndTitle getIconAndTitle(ResolveInfo ri, PackageManager pm) {

        String packageName = ri.activityInfo.packageName;

        Bitmap icon = getCachedAppIcon(packageName);

        if (icon == null) {
            icon = Utils.getResolveInfoIcon(ri, pm);
            // Only a loaded icon is cached, so a failed load is tried again the next time that
            // package appears.
            if (icon != null) mAppIconsCache.put(packageName, icon);
        }

        return icon != null ? new IconAndTitle(ri.activityInfo.packageName, icon, ri.loadLabel(pm).toString()) : null;

    }

    private Bitmap getCachedAppIcon(String packageName) {
        Bitmap icon = null;
        // A missing package gives null.
        if (mAppIconsCache.containsKey(packageName))
            icon = mAppIconsCache.get(packageName);
        return icon;
    }
	
	/**
	 * Each bar type keeps its own background color: FLAT uses backgroundColor2, ROUNDED uses
	 * backgroundColor3, and every other case, including a style with no bar subtype, uses
	 * backgroundColor. Switching type therefore shows a different stored color.
	 */
	private void setBackgroundColor(int backgroundColor) {
		if(mBarStyle != null && mBarStyle.barType == BarType.FLAT)
			mBarStyle.backgroundColor2 = backgroundColor;
        else if(mBarStyle != null && mBarStyle.barType == BarType.ROUNDED)
            mBarStyle.backgroundColor3 = backgroundColor;
		else mStyle.backgroundColor = backgroundColor;
	}
	
	/**
	 * Mirrors setBackgroundColor field for field, so the swatch and the color dialog default read
	 * the same field that a pick writes.
	 */
	private int getBackgroundColor() {
		if(mBarStyle != null && mBarStyle.barType == BarType.FLAT)
			return mBarStyle.backgroundColor2;
        else if(mBarStyle != null && mBarStyle.barType == BarType.ROUNDED)
            return mBarStyle.backgroundColor3;
		else return mStyle.backgroundColor;
	}
	
	/**
	 * Implemented by the host screen. Each show method must later answer, if at all, by calling
	 * the matching helper method with the same code.
	 */
	public interface SearchBarSettingsHelperCallback {

        void settingsChanged();

        void showColorDialog(final int code, int defColor, final boolean checkLimitedAlpha);

        void showCityDialog(int code, String title);

        void showConfirmationDialog(int code, String title, String message);

        void showIconDialog(int code, String title, ArrayList<IconAndTitle> resources);

        void showImageDialog(int code, String title);

    }

}
