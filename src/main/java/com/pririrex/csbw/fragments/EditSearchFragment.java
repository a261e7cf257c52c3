/*
 * Search-bar variant of the style editor: loadSettings reads the search style and the drawer icon
 * style from PrefManager before the base builds its helpers, saveSettings stores both before the
 * base confirms, and the drawer is always shown.
 */
package com.pririrex.csbw.fragments;

import com.pririrex.csbw.classes.BackOutShadIconsMainBgText;
import com.pririrex.csbw.classes.PrefManager;

public class EditSearchFragment extends EditStylesFragment {
	public static EditSearchFragment newInstance() {
		return new EditSearchFragment();
	}

	@Override
	protected void loadSettings() {
		// Both fields must be set before super.loadSettings, which passes them to the settings
		// helpers.
		mSearchBarStyle = PrefManager.getInstance().getSearchStyle();
        mDrawerIconStyle = PrefManager.getInstance().getDrawerIconStyle();

		super.loadSettings();
	}

	@Override
	protected void saveSettings() {
		PrefManager.getInstance().setSearchStyle(getSearchBarStyle());
		PrefManager.getInstance().setDrawerIconStyle(mDrawerIconStyle);

		super.saveSettings();
	}

	public BackOutShadIconsMainBgText getSearchBarStyle() {
		return (BackOutShadIconsMainBgText)mSearchBarStyle;
	}

	@Override
	protected boolean isAlwaysShowDrawer() {
		return true;
	}
}
