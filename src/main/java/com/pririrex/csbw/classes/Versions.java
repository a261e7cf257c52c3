package com.pririrex.csbw.classes;

import android.os.Build;

/**
 * Platform level checks. Each one is true on the named release and on every later one. They have
 * no side effects, so they are safe in static initialisers (see Permissions).
 */
public class Versions
{
	/**
	 * API 16.
	 */
	public static boolean isJellyBean()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * API 17.
	 */
	public static boolean isJellyBeanMR1()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * API 21.
	 */
	public static boolean isLollipop()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * API 23, the first release with runtime permissions.
	 */
	public static boolean isMarshmallow()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * API 24.
	 */
	public static boolean isNougat()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * API 29. Build.VERSION_CODES.Q needs compileSdk 29 or newer, which the code needs anyway for
	 * ACCESS_BACKGROUND_LOCATION.
	 */
	public static boolean isQ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
