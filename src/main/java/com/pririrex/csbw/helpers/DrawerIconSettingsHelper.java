/*
 * Keeps the drawer-icon appearance controls of a settings view in step with a BackOutDrawerIcon
 * style object. The constructor finds the widgets, loadSettings copies the style's values into
 * them, and setListeners then writes each user change straight back into that style and reports it
 * through settingsChanged. Color pickers, confirmation dialogs and saving or loading icons are
 * handed to the callback; a picked color reaches the style only when the host passes it back
 * through colorDialogOk with its request code. applyAppVersion greys out pro-only panels and
 * points them at an upgrade prompt, and onUpgradedToPro lifts that.
 */
package com.pririrex.csbw.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import com.pririrex.csbw.AppearanceActivity;
import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.BackOutDrawerIcon;
import com.pririrex.csbw.classes.IconAndTitle;
import com.pririrex.csbw.classes.Placement;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;

public class DrawerIconSettingsHelper {
  /**
   * Request codes given to the callback's color dialog and matched in colorDialogOk to pick which
   * style field takes the color, so each value must name exactly one field.
   */
  private final static int COLOR_BACKGROUND = 201;
  private final static int COLOR_OUTLINE = 202;
  private final static int COLOR_ICON = 203;
  private final static int COLOR_ICON_LABEL = 204;
  private final static int COLOR_GRID_LINES = 205;
  private Context mContext;
  private Spinner mPlacement;
  private Switch mBackgroundUse;
  private ImageView mBackgroundColor;
  private Switch mOutlineUse;
  private ImageView mOutlineColor;
  private ViewGroup mOutlineWidthPanel;
  private View mOutlineWidthPro;
  private Spinner mOutlineWidth;
  private ViewGroup mIconColorPanel;
  private View mIconColorPro;
  private ImageView mIconColor;
  private ViewGroup mIconLabelPanel;
  private View mIconLabelPro;
  private Switch mIconLabelUse;
  private ImageView mIconLabelColor;
  private ViewGroup mColumnsPanel;
  private View mColumnsPro;
  private Spinner mColumns;
  private ViewGroup mGridLinesPanel;
  private View mGridLinesPro;
  private Switch mGridLinesUse;
  private ImageView mGridLinesColor;
  private ViewGroup mAddIconPanel;
  private View mAddIconPro;
  private Switch mAddIconUse;
  private ViewGroup mSettingsIconPanel;
  private View mSettingsIconPro;
  private Switch mSettingsIconUse;
  private Button mSaveIcons;
  private Button mLoadIcons;
  /**
   * The very object passed to the constructor, edited in place, so the caller sees every change
   * without a copy being returned.
   */
  private BackOutDrawerIcon mStyle;
  private DrawerIconSettingsHelperCallback mCallback;

  public DrawerIconSettingsHelper(Context context,
                                  View view,
                                  BackOutDrawerIcon currentStyle,
                                  DrawerIconSettingsHelperCallback callback) {
    mContext = context.getApplicationContext();
    mPlacement = (Spinner) view.findViewById(R.id.spPlacement);
    mBackgroundUse = (Switch) view.findViewById(R.id.swBackground);
    mBackgroundColor = (ImageView) view.findViewById(R.id.ivBackground);
    mOutlineUse = (Switch) view.findViewById(R.id.swOutline);
    mOutlineColor = (ImageView) view.findViewById(R.id.ivOutline);
    mOutlineWidthPanel = (ViewGroup) view.findViewById(R.id.outlineWidth);
    mOutlineWidthPro = view.findViewById(R.id.tvOutlineWidthPro);
    mOutlineWidth = (Spinner) view.findViewById(R.id.spOutlineWidth);
    mIconColorPanel = (ViewGroup) view.findViewById(R.id.iconColor);
    mIconColorPro = view.findViewById(R.id.tvIconColorPro);
    mIconColor = (ImageView) view.findViewById(R.id.ivIconColor);
    mIconLabelPanel = (ViewGroup) view.findViewById(R.id.iconLabel);
    mIconLabelPro = view.findViewById(R.id.tvIconLabelPro);
    mIconLabelUse = (Switch) view.findViewById(R.id.swIconLabel);
    mIconLabelColor = (ImageView) view.findViewById(R.id.ivIconLabel);
    mColumnsPanel = (ViewGroup) view.findViewById(R.id.columns);
    mColumnsPro = view.findViewById(R.id.tvColumnsPro);
    mColumns = (Spinner) view.findViewById(R.id.spColumns);
    mGridLinesPanel = (ViewGroup) view.findViewById(R.id.gridLines);
    mGridLinesPro = view.findViewById(R.id.tvGridLinesPro);
    mGridLinesUse = (Switch) view.findViewById(R.id.swGridLines);
    mGridLinesColor = (ImageView) view.findViewById(R.id.ivGridLines);
    mAddIconPanel = (ViewGroup) view.findViewById(R.id.addIcon);
    mAddIconPro = view.findViewById(R.id.tvAddIconPro);
    mAddIconUse = (Switch) view.findViewById(R.id.swAddIcon);
    mSettingsIconPanel = (ViewGroup) view.findViewById(R.id.settingsIcon);
    mSettingsIconPro = view.findViewById(R.id.tvSettingsIconPro);
    mSettingsIconUse = (Switch) view.findViewById(R.id.swSettingsIcon);
    mSaveIcons = (Button) view.findViewById(R.id.btnSaveIcons);
    mLoadIcons = (Button) view.findViewById(R.id.btnLoadIcons);

    mStyle = currentStyle;
    mCallback = callback;
    // loadSettings runs before setListeners, so filling the switches from the style does not fire
    // change listeners. applyAppVersion then locks the pro-only panels according to the stored pro
    // flag.
    loadSettings();
    setListeners();
    applyAppVersion(PrefManager.getInstance().isPro());
  }

  /**
   * Writes the color into the field named by requestCode, reloads the widgets so the swatch shows
   * it, and notifies the callback. For example, 205 sets gridLinesColor and returns true, while an
   * unknown code such as 206 changes nothing and returns false.
   */
  public boolean colorDialogOk(int requestCode, int color) {
    boolean ret = false;
    switch (requestCode) {
      case COLOR_BACKGROUND:
        mStyle.backgroundColor = color;
        ret = true;
        break;
      case COLOR_OUTLINE:
        mStyle.outlineColor = color;
        ret = true;
        break;
      case COLOR_ICON:
        mStyle.iconColor = color;
        ret = true;
        break;
      case COLOR_ICON_LABEL:
        mStyle.iconLabelColor = color;
        ret = true;
        break;
      case COLOR_GRID_LINES:
        mStyle.gridLinesColor = color;
        ret = true;
        break;
    }
    if (ret) {
      loadSettings();
      settingsChanged();
    }
    return ret;
  }

  /**
   * Returns false for every request, as do iconDialogOk and onActivityResult below; this helper
   * takes no city, icon or activity results.
   */
  public boolean cityDialogOk(int requestCode, TitleAndId city) {
    return false;
  }

  public boolean iconDialogOk(int requestCode, IconAndTitle iconAndTitle) {
    return false;
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  /**
   * Re-runs applyAppVersion as pro: the panels return to full opacity, the pro labels hide and the
   * upgrade click listener is replaced by null.
   */
  public void onUpgradedToPro() {
    applyAppVersion(true);
  }

  private void loadSettings() {
    // The spinner position is the Placement ordinal, and the listener reverses it with
    // Placement.values()[position], so the spinner entries must follow the enum's order.
    mPlacement.setSelection(mStyle.placement.ordinal());

    mBackgroundUse.setChecked(mStyle.backgroundUse);
    mBackgroundColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.backgroundColor));

    mOutlineUse.setChecked(mStyle.outlineUse);
    mOutlineColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.outlineColor));

    // Widths 1 to 10 map to spinner positions 0 to 9 (width 3 selects position 2). A value outside
    // that range leaves the spinner's current selection as it is.
    if (mStyle.outlineWidth >= 1 && mStyle.outlineWidth <= 10) {
      mOutlineWidth.setSelection(mStyle.outlineWidth - 1);
    }

    mGridLinesColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.gridLinesColor));

    mIconColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.iconColor));

    mIconLabelUse.setChecked(mStyle.iconLabelUse);
    mIconLabelColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.iconLabelColor));

    // Columns use the same mapping, from 1–10 to positions 0–9, as the outline width.
    if (mStyle.columns >= 1 && mStyle.columns <= 10) {
      mColumns.setSelection(mStyle.columns - 1);
    }

    mGridLinesUse.setChecked(mStyle.gridLinesUse);
    mGridLinesColor.setImageBitmap(Utils.getColorRect(mContext, mStyle.gridLinesColor));

    mAddIconUse.setChecked(mStyle.addIconUse);

    mSettingsIconUse.setChecked(mStyle.settingsIconUse);
  }

  private void setListeners() {
    mPlacement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every listener below writes straight into mStyle and then notifies the callback; nothing
        // is persisted by this class.
        mStyle.placement = Placement.values()[position];
        settingsChanged();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    mBackgroundUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mStyle.backgroundUse = isChecked;
        settingsChanged();
      }
    });
    mBackgroundColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorDialog(COLOR_BACKGROUND, mStyle.backgroundColor, false);
      }
    });
    mOutlineUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mStyle.outlineUse = isChecked;
        settingsChanged();
      }
    });
    mOutlineColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorDialog(COLOR_OUTLINE, mStyle.outlineColor, false);
      }
    });
    mOutlineWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reverses the loadSettings mapping: position 0 stores width 1.
        mStyle.outlineWidth = position + 1;
        settingsChanged();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    mIconColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An icon color of 0 is treated as unset, so the picker opens on white; this is the only
        // picker opened with isIcon true.
        int defaultCol = Color.WHITE;
        if (mStyle.iconColor != 0) {
          defaultCol = mStyle.iconColor;
        }
        showColorDialog(COLOR_ICON, defaultCol, true);
      }
    });
    mIconLabelUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mStyle.iconLabelUse = isChecked;
        settingsChanged();
      }
    });
    mIconLabelColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorDialog(COLOR_ICON_LABEL, mStyle.iconLabelColor, false);
      }
    });
    mColumns.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mStyle.columns = position + 1;
        settingsChanged();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    mGridLinesUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mStyle.gridLinesUse = isChecked;
        settingsChanged();
      }
    });
    mGridLinesColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorDialog(COLOR_GRID_LINES, mStyle.gridLinesColor, false);
      }
    });
    mAddIconUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mStyle.addIconUse = isChecked;
        settingsChanged();
      }
    });
    mSettingsIconUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mStyle.settingsIconUse = isChecked;
        settingsChanged();
      }
    });
    mSaveIcons.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Saving and loading are left entirely to the callback; this helper does not reread mStyle
        // or reload its widgets afterwards.
        mCallback.saveCurrentDrawerIcons();
      }
    });
    mLoadIcons.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCallback.loadCurrentDrawerIcons();
      }
    });
  }

  private void showColorDialog(int requestCode, int defaultColor, boolean isIcon) {
    mCallback.showColorDialog(requestCode, defaultColor, isIcon);
  }

  private void showConfirmationDialog(int requestCode, String text, String btnColor) {
    mCallback.showConfirmationDialog(requestCode, text, btnColor);
  }

  /**
   * The change notification is skipped when no callback was supplied.
   */
  private void settingsChanged() {
    if (mCallback != null) {
      mCallback.settingsChanged();
    }
  }

  /**
   * In the free version, each of the seven pro-only panels gets the same listener, which asks the
   * callback for an upgrade confirmation with request code AppearanceActivity.UPGRADE_TO_PRO. Each
   * is drawn at half opacity, shows its pro label and has isPro (false) passed to
   * Utils.disableEnableChilds. With isPro true, the listener set is null, opacity is 1 and the
   * labels are gone.
   */
  private void applyAppVersion(boolean isPro) {
    View.OnClickListener onClick = null;
    if (!isPro) {
      onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showConfirmationDialog(
                  AppearanceActivity.UPGRADE_TO_PRO,
                  mContext.getString(R.string.upgrade_to_pro_for_unlock_options),
                  mContext.getString(R.string.upgrade));
        }
      };
    }
    mOutlineWidthPanel.setAlpha(isPro ? 1 : 0.5f);
    mOutlineWidthPanel.setOnClickListener(onClick);
    mOutlineWidthPro.setVisibility(isPro ? View.GONE : View.VISIBLE);
    Utils.disableEnableChilds(mOutlineWidthPanel, isPro);

    mIconColorPanel.setAlpha(isPro ? 1 : 0.5f);
    mIconColorPanel.setOnClickListener(onClick);
    mIconColorPro.setVisibility(isPro ? View.GONE : View.VISIBLE);
    Utils.disableEnableChilds(mIconColorPanel, isPro);

    mIconLabelPanel.setAlpha(isPro ? 1 : 0.5f);
    mIconLabelPanel.setOnClickListener(onClick);
    mIconLabelPro.setVisibility(isPro ? View.GONE : View.VISIBLE);
    Utils.disableEnableChilds(mIconLabelPanel, isPro);

    mColumnsPanel.setAlpha(isPro ? 1 : 0.5f);
    mColumnsPanel.setOnClickListener(onClick);
    mColumnsPro.setVisibility(isPro ? View.GONE : View.VISIBLE);
    Utils.disableEnableChilds(mColumnsPanel, isPro);

    mGridLinesPanel.setAlpha(isPro ? 1 : 0.5f);
    mGridLinesPanel.setOnClickListener(onClick);
    mGridLinesPro.setVisibility(isPro ? View.GONE : View.VISIBLE);
    Utils.disableEnableChilds(mGridLinesPanel, isPro);

    mAddIconPanel.setAlpha(isPro ? 1 : 0.5f);
    mAddIconPanel.setOnClickListener(onClick);
    mAddIconPro.setVisibility(isPro ? View.GONE : View.VISIBLE);
    Utils.disableEnableChilds(mAddIconPanel, isPro);

    mSettingsIconPanel.setAlpha(isPro ? 1 : 0.5f);
    mSettingsIconPanel.setOnClickListener(onClick);
    mSettingsIconPro.setVisibility(isPro ? View.GONE : View.VISIBLE);
    Utils.disableEnableChilds(mSettingsIconPanel, isPro);
  }

  /**
   * The work the helper cannot do itself: showing dialogs, reporting style changes and saving or
   * loading the icon set.
   */
  public interface DrawerIconSettingsHelperCallback {
    /**
     * The chosen color must come back through colorDialogOk with the same requestCode, or it never
     * reaches the style.
     */
    public void showColorDialog(int requestCode, int defaultColor, boolean isIcon);

    /**
     * Called here only for the upgrade prompt, with the upgrade button's text passed as btnColor.
     */
    public void showConfirmationDialog(int requestCode, String text, String btnColor);

    public void settingsChanged();

    public void saveCurrentDrawerIcons();

    public void loadCurrentDrawerIcons();
  }
}
