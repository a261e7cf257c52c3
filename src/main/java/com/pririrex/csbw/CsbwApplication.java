/*
 * Sets up the preference, cities database and GDPR singletons at process start, before any
 * activity calls their getInstance().
 */
package com.pririrex.csbw;

import androidx.multidex.MultiDexApplication;

import com.michaelflisar.gdprdialog.GDPR;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.helpers.CitiesDatabaseHelper;

public class CsbwApplication
	extends MultiDexApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		PrefManager.initInstance(this);
		CitiesDatabaseHelper.initInstance(this);
		GDPR.getInstance().init(this);
	}
}
