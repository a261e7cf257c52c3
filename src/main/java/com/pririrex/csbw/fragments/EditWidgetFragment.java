/*
 * Widget variant of the style editor: loadSettings reads the widget style and widget icon style
 * from PrefManager before the base builds its helpers, and saveSettings stores both, refreshes
 * placed widgets and then lets the base confirm.
 */
package com.pririrex.csbw.fragments;

import com.pririrex.csbw.CsbwActivity;
import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.BackOutShadIconsBarStyle;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.Utils;

public class EditWidgetFragment extends EditStylesFragment {
	public static EditWidgetFragment newInstance() {
		return new EditWidgetFragment();
	}

	@Override
	protected void loadSettings() {
		mSearchBarStyle = PrefManager.getInstance().getWidgetStyle();
        mDrawerIconStyle = PrefManager.getInstance().getWidgetIconStyle();

		super.loadSettings();
	}

	@Override
	protected void saveSettings() {
		PrefManager.getInstance().setWidgetStyle(getSearchBarStyle());
		PrefManager.getInstance().setWidgetIconStyle(mDrawerIconStyle);

		// When Utils.updateAllWidgets returns false, the settings stay saved and a message dialog
		// asks the user to add a widget; the host must be a CsbwActivity for this cast.
		if (!Utils.updateAllWidgets(getContext())) {
            ((CsbwActivity)getActivity()).showMessageDialog(getString(R.string.settings_saved_add_widget));
        }

		super.saveSettings();
	}

	public BackOutShadIconsBarStyle getSearchBarStyle() {
		return (BackOutShadIconsBarStyle)mSearchBarStyle;
	}
}
