/*
 * Three start modes: default, voice search, or drawer icon.
 */
package com.pririrex.csbw.classes;

public enum StartMode
{
	DEFAULT,
	VOICE_SEARCH,
	DRAWER_ICON
}
