/*
 * Checks whether every runtime permission needed for saving and loading, or for automatic weather,
 * has been granted. Each check walks its array and returns false at the first permission that
 * ContextCompat does not report as granted. It returns true only if every permission in the array
 * is granted.
 */
package com.pririrex.csbw.classes;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Permissions
{
	public static String[] SAVE_LOAD_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Chosen once when the class loads: background location is added only when Versions.isQ()
	 * returns true.
	 */
	public static String[] AUTOMATIC_WEATHER_PERMISSIONS = Versions.isQ()
			? new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
			: new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

	public static boolean canSaveLoad(Context context)
	{
		boolean hasAllPermissions = true;
		for (String permission : Permissions.SAVE_LOAD_PERMISSIONS)
		{
			if (!Permissions.hasPermission(context, permission))
			{
				hasAllPermissions = false;
				break;
			}
		}
		return hasAllPermissions;
	}
	
	public static boolean canAutomaticWeather(Context context)
	{
		boolean hasAllPermissions = true;
		for (String permission : Permissions.AUTOMATIC_WEATHER_PERMISSIONS)
		{
			if (!Permissions.hasPermission(context, permission))
			{
				hasAllPermissions = false;
				break;
			}
		}
		return hasAllPermissions;
	}

	private static boolean hasPermission(Context context, String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
