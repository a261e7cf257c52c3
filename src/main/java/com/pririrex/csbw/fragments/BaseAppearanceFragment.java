/*
 * Abstract base for appearance fragments, each of which must support refresh and reacting to a pro
 * upgrade.
 */
package com.pririrex.csbw.fragments;

import androidx.fragment.app.Fragment;

public abstract class BaseAppearanceFragment extends Fragment {
	public abstract void refresh();
	public abstract void onUpgradedToPro();
}
