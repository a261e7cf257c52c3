/*
 * Edits a bar style and a drawer icon style while showing live previews. onCreateView binds the
 * views, then loadSettings builds one settings helper per style around the style fields,
 * setListeners wires the switch and the apply button, draw defers preview rendering until layout,
 * and applyAppVersion locks the show-drawer panel for non-pro users. Dialog and activity results
 * go first to the search bar helper and reach the drawer icon helper only when the first helper
 * returns false. Subclasses fill mSearchBarStyle and mDrawerIconStyle before calling
 * super.loadSettings and persist them in saveSettings before calling super.saveSettings.
 */
package com.pririrex.csbw.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.pririrex.csbw.AppearanceActivity;
import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.BackOutDrawerIcon;
import com.pririrex.csbw.classes.BackOutShadIcons;
import com.pririrex.csbw.classes.BackOutShadIconsBarStyle;
import com.pririrex.csbw.classes.BackOutShadIconsMainBgText;
import com.pririrex.csbw.classes.BarType;
import com.pririrex.csbw.classes.IconAndTitle;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.Versions;
import com.pririrex.csbw.dialogs.CityDialog;
import com.pririrex.csbw.dialogs.ColorDialog;
import com.pririrex.csbw.dialogs.ConfirmationDialog;
import com.pririrex.csbw.dialogs.IconDialog;
import com.pririrex.csbw.helpers.DrawerIconSettingsHelper;
import com.pririrex.csbw.helpers.SearchBarSettingsHelper;

import java.util.ArrayList;

public class EditStylesFragment extends BaseAppearanceFragment
								implements ColorDialog.ColorDialogListener, IconDialog.IconDialogListener,
							               CityDialog.CityDialogListener,
							               SearchBarSettingsHelper.SearchBarSettingsHelperCallback,
		                                   DrawerIconSettingsHelper.DrawerIconSettingsHelperCallback {
    private View mMainBackground;
	private View mPreviewTitles;
    private View mDrawerBarPanel;
    private ImageView mSearchBar;
    private ImageView mDrawerBar;
	private View mSearchBarSettings;
	private Switch mShowDrawer;
	private View mDrawerIconSettings;
	private Button mApply;
	private ViewGroup mShowDrawerPanel;
	private View mShowDrawerPro;
    /**
     * Set by subclasses before loadSettings and passed as the same object to the search bar
     * helper; settingsChanged and drawSearchBar read it to redraw.
     */
    protected BackOutShadIcons mSearchBarStyle;
	/**
	 * Its showDrawer flag is written by the switch listener and decides whether the drawer preview
	 * is drawn.
	 */
	protected BackOutDrawerIcon mDrawerIconStyle;
    private SearchBarSettingsHelper mSearchBarSettingsHelper;
    private DrawerIconSettingsHelper mDrawerIconSettingsHelper;
    /**
     * Becomes true on the first global layout and is never reset; until then the bar views have no
     * measured size, so both draw methods return early.
     */
    private boolean mShowed;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_edit_styles, container, false);

		mMainBackground = v.findViewById(R.id.mainBackground);
		mPreviewTitles = v.findViewById(R.id.trPreviewTitles);
		mSearchBar = (ImageView)v.findViewById(R.id.ivSearchBar);
        mDrawerBar = (ImageView)v.findViewById(R.id.ivDrawerBar);
        mSearchBarSettings = v.findViewById(R.id.searchBarSettings);
        mDrawerBarPanel = v.findViewById(R.id.drawerBarPanel);
		mShowDrawerPanel = (ViewGroup)v.findViewById(R.id.showDrawer);
        mShowDrawerPro = v.findViewById(R.id.tvShowDrawerPro);
		mShowDrawer = (Switch)v.findViewById(R.id.swShowDrawer);
		mDrawerIconSettings = v.findViewById(R.id.drawerIconSettings);
		mApply = (Button)v.findViewById(R.id.btnApply);

		// Subclasses that always show the drawer hide the switch, so the user cannot turn the
		// drawer off.
		mShowDrawer.setVisibility(isAlwaysShowDrawer() ? View.GONE : View.VISIBLE);

		// Order matters: loadSettings needs the views bound above, and setListeners runs
		// afterwards so the initial setChecked in innerLoadSettings does not fire the switch
		// listener.
		loadSettings();

		setListeners();

		draw();

		// Uses the stored pro flag; onUpgradedToPro calls this again with true.
		applyAppVersion(PrefManager.getInstance().isPro());

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The search bar helper gets the first chance; a true return means it claimed the request
		// code, so the drawer icon helper sees only codes the first helper did not claim.
		if (!mSearchBarSettingsHelper.onActivityResult(requestCode, resultCode, intent))
			mDrawerIconSettingsHelper.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onColorDialogOk(int id, int selectedColor) {
		// Same first-claim routing as onActivityResult, keyed by the id that showColorDialog put
		// in the dialog arguments.
		if (!mSearchBarSettingsHelper.colorDialogOk(id, selectedColor))
			mDrawerIconSettingsHelper.colorDialogOk(id, selectedColor);
	}

	@Override
	public void onIconDialogOk(int id, IconAndTitle selectedTitle) {
		if (!mSearchBarSettingsHelper.iconDialogOk(id, selectedTitle))
			mDrawerIconSettingsHelper.iconDialogOk(id, selectedTitle);
	}

	@Override
	public void onCityDialogOk(int id, TitleAndId selectedTitle) {
		if (!mSearchBarSettingsHelper.cityDialogOk(id, selectedTitle))
			mDrawerIconSettingsHelper.cityDialogOk(id, selectedTitle);
	}

	public BackOutShadIcons getSearchBarStyle() {
		return mSearchBarStyle;
	}

	public BackOutDrawerIcon getDrawerIconStyle() {
		return mDrawerIconStyle;
	}

	@Override
	public void showColorDialog(int id, int color, boolean resetable) {
		ColorDialog dialog = new ColorDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(ColorDialog.REQUEST_CODE, id);
		bundle.putInt(ColorDialog.COLOR, color);
		bundle.putBoolean(ColorDialog.RESETABLE, resetable);
		dialog.setArguments(bundle);
		dialog.show(getChildFragmentManager(), null);
	}

	@Override
	public void showIconDialog(int id, String title, ArrayList<IconAndTitle> icons) {
		IconDialog dialog = new IconDialog();

		Bundle bundle = new Bundle();
		bundle.putInt(IconDialog.REQUEST_CODE, id);
		bundle.putString(IconDialog.TITLE, title);
		// The icon list is put into the arguments as a Serializable, so it survives with the
		// dialog's arguments.
		bundle.putSerializable(IconDialog.ICONS, icons);
		dialog.setArguments(bundle);

		dialog.show(getChildFragmentManager(), null);
	}

    @Override
    public void showConfirmationDialog(int id, String message, String okText) {
        // Used by the helpers and by applyAppVersion, which passes
        // AppearanceActivity.UPGRADE_TO_PRO as the id.
        ConfirmationDialog dialog = new ConfirmationDialog();

        Bundle bundle = new Bundle();
        bundle.putInt(ConfirmationDialog.REQUEST_CODE, id);
        bundle.putString(ConfirmationDialog.MESSAGE, message);
        bundle.putString(ConfirmationDialog.OK_TEXT, okText);
        dialog.setArguments(bundle);

        dialog.show(getChildFragmentManager(), null);
    }

	@Override
	public void showCityDialog(int id, String title) {
		CityDialog dialog = new CityDialog();

		Bundle bundle = new Bundle();
		bundle.putInt(CityDialog.REQUEST_CODE, id);
		bundle.putString(CityDialog.TITLE, title);
		dialog.setArguments(bundle);

		dialog.show(getChildFragmentManager(), null);
	}

	@Override
	public void showImageDialog(int requestCode, String title) {
		// Opens a system chooser for any image type; the picked image arrives in onActivityResult
		// under requestCode and is routed to the helpers from there.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, title), requestCode);
	}

	@Override
	public void settingsChanged() {
		if (mSearchBarStyle instanceof BackOutShadIconsMainBgText) {
			BackOutShadIconsMainBgText sbarStyle = (BackOutShadIconsMainBgText)mSearchBarStyle;

			if (sbarStyle.mainBackgroundUse)
				mMainBackground.setBackgroundColor(sbarStyle.mainBackgroundColor);
			else
				mMainBackground.setBackgroundColor(Color.TRANSPARENT);
		}

		drawSearchBar();
		if (mDrawerIconStyle.showDrawer)
			drawDrawerBar();

		// The drawer bar panel shows unless the style is a BackOutShadIconsBarStyle whose barType
		// is not RECTANGLE; e.g. a BackOutShadIconsMainBgText style or a RECTANGLE bar both give
		// true.
		boolean showDrawerBarPanel = (!(mSearchBarStyle instanceof BackOutShadIconsBarStyle) || (((BackOutShadIconsBarStyle)mSearchBarStyle).barType == BarType.RECTANGLE));
		// Unlike innerLoadSettings, the drawer settings are also hidden here whenever the panel is
		// hidden.
		boolean showDrawerSettings = (showDrawerBarPanel && mDrawerIconStyle.showDrawer);
		// Unanimated; applyDrawerBarVisibility also schedules a redraw through draw.
		applyDrawerBarVisibility(showDrawerBarPanel, showDrawerSettings, false);
	}

	@Override
	public void saveCurrentDrawerIcons() {
		((AppearanceActivity)getActivity()).saveCurrentDrawerIcons();
	}

	@Override
	public void loadCurrentDrawerIcons() {
		((AppearanceActivity)getActivity()).loadCurrentDrawerIcons();
	}

	@Override
	public void refresh() {
		loadSettings();
	
		draw();
	}

	@Override
	public void onUpgradedToPro() {
		mSearchBarSettingsHelper.onUpgradedToPro();
        mDrawerIconSettingsHelper.onUpgradedToPro();

		applyAppVersion(true);
	}

	protected void loadSettings() {
		// Creates new helpers on every call, replacing any from an earlier load; the views and
		// both style fields must already be set.
		mSearchBarSettingsHelper = new SearchBarSettingsHelper(getContext(), mSearchBarSettings, mSearchBarStyle, this);
        
		mDrawerIconSettingsHelper = new DrawerIconSettingsHelper(getContext(), mDrawerIconSettings, mDrawerIconStyle, this);

		// Unanimated, so panels appear in their final state on first display and on refresh.
		innerLoadSettings(false);
	}

	protected void saveSettings() {
		// Subclasses persist their styles before calling this, so the toast and the host's
		// onChangesApplied come after the store.
		Toast.makeText(getContext(), R.string.applied, Toast.LENGTH_SHORT).show();

		((AppearanceActivity)getActivity()).onChangesApplied();
	}

	protected boolean isAlwaysShowDrawer() {
		// Default keeps the show-drawer switch visible and subject to the pro lock.
		return false;
	}

	private void innerLoadSettings(boolean animate) {
		// Syncs the switch with the loaded style; after setListeners has run, a changed value here
		// also fires the switch listener.
		mShowDrawer.setChecked(mDrawerIconStyle.showDrawer);

		boolean showDrawerBarPanel = (!(mSearchBarStyle instanceof BackOutShadIconsBarStyle) || (((BackOutShadIconsBarStyle)mSearchBarStyle).barType == BarType.RECTANGLE));
		// Here the drawer settings follow showDrawer alone, even when the drawer bar panel is
		// hidden.
		boolean showDrawerSettings = mDrawerIconStyle.showDrawer;
		applyDrawerBarVisibility(showDrawerBarPanel, showDrawerSettings, animate);
	}

	private void applyDrawerBarVisibility(boolean showDrawerBarPanel, boolean showDrawerSettings, boolean animate) {
		// The drawer preview leaves the layout with GONE, while the titles row becomes INVISIBLE
		// and keeps its space.
		mDrawerBar.setVisibility(showDrawerSettings ? View.VISIBLE : View.GONE);
		mPreviewTitles.setVisibility(showDrawerSettings ? View.VISIBLE : View.INVISIBLE);

		if (animate) {
			if (showDrawerBarPanel)
				Utils.showAnimated(getResources().getInteger(android.R.integer.config_mediumAnimTime), mDrawerBarPanel);
			else
				Utils.hideAnimated(getResources().getInteger(android.R.integer.config_mediumAnimTime), mDrawerBarPanel);

			if (showDrawerSettings)
				Utils.showAnimated(getResources().getInteger(android.R.integer.config_mediumAnimTime), mDrawerIconSettings);
			else
				Utils.hideAnimated(getResources().getInteger(android.R.integer.config_mediumAnimTime), mDrawerIconSettings);
		} else {
			mDrawerBarPanel.setVisibility(showDrawerBarPanel ? View.VISIBLE : View.GONE);
			mDrawerIconSettings.setVisibility(showDrawerSettings ? View.VISIBLE : View.GONE);
		}

		// Redraws the previews after the visibility change, once the next layout pass has measured
		// the views.
		draw();
	}

	private void drawSearchBar() {
		// Before the first layout the measured sizes are zero, so nothing is drawn.
		if (!mShowed)
			return;
		
		int width = mSearchBar.getMeasuredWidth();
		int height = mSearchBar.getMeasuredHeight();

		// The style's kind picks the Utils.drawBar overload; a style of neither kind leaves the
		// image unchanged.
		if (mSearchBarStyle instanceof BackOutShadIconsMainBgText) {
			mSearchBar.setImageBitmap(Utils.drawBar(getContext(), width, height, (BackOutShadIconsMainBgText)mSearchBarStyle));
		}
		else if (mSearchBarStyle instanceof BackOutShadIconsBarStyle) {
			mSearchBar.setImageBitmap(Utils.drawBar(getContext(), width, height, (BackOutShadIconsBarStyle)mSearchBarStyle, true));
		}
	}

	private void drawDrawerBar() {
		if (!mShowed)
			return;
		
		int width = mDrawerBar.getMeasuredWidth();
		int height = mDrawerBar.getMeasuredHeight();

		// The drawer preview is rendered at the ImageView's measured size from the drawer icon
		// style.
		mDrawerBar.setImageBitmap(Utils.drawBar(getContext(), width, height, mDrawerIconStyle));
	}

	private void setListeners() {
		mShowDrawer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean showDrawer) {
				// Writes the flag into the style object first, because drawDrawerBar,
				// settingsChanged and the subclass saveSettings read it from there.
				mDrawerIconStyle.showDrawer = showDrawer;

				boolean showDrawerBarPanel = (!(mSearchBarStyle instanceof BackOutShadIconsBarStyle) || (((BackOutShadIconsBarStyle)mSearchBarStyle).barType == BarType.RECTANGLE));
				// Animated, unlike the load path, since this follows a user toggle.
				applyDrawerBarVisibility(showDrawerBarPanel, showDrawer, true);
			}
		});
		mApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subclass saveSettings persists the styles, then the base shows the toast and
				// notifies the host.
				saveSettings();
			}
		});
	}

	// Previews are drawn once the layout pass has measured the bar views
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void draw() {
		// The listener removes itself on its first call, so each draw call renders once; the
		// removal method differs by platform level, hence the Versions.isJellyBean check.
		ViewTreeObserver vto = mSearchBar.getViewTreeObserver();
		// An observer that is no longer alive cannot take listeners, so no redraw is scheduled in
		// that case.
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (Versions.isJellyBean()) {
						mSearchBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					else {
						mSearchBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					// Marks the measured sizes as usable before the draw methods check the flag.
					mShowed = true;
					drawSearchBar();
					if (mDrawerIconStyle.showDrawer)
						drawDrawerBar();
				}
			});
		}
	}

    private void applyAppVersion(boolean pro) {
		// Subclasses that always show the drawer have the switch hidden, so no lock is applied.
		if (isAlwaysShowDrawer())
			return;

        // Without pro, a click anywhere on the panel offers the upgrade. With
        // pro, the click listener is removed.
        final View.OnClickListener panelClick = (!pro ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDialog(AppearanceActivity.UPGRADE_TO_PRO, getContext().getString(R.string.upgrade_to_pro_for_unlock_options), getContext().getString(R.string.upgrade));
            }
        } : null);
        
		// For example, pro false gives alpha 0.5, the upgrade click on the panel, a visible pro
		// label and children disabled through Utils.disableEnableChilds; pro true reverses each
		// step.
		mShowDrawerPanel.setAlpha(!pro ? 0.5f : 1f);
		mShowDrawerPanel.setOnClickListener(panelClick);
		mShowDrawerPro.setVisibility(!pro ? View.VISIBLE : View.GONE);
		Utils.disableEnableChilds(mShowDrawerPanel, pro);
	}
}
