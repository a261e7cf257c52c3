/*
 * Lists the five icon color themes: color, white, black, gray and light gray.
 */
package com.pririrex.csbw.classes;

public enum IconTheme
{
	COLOR,
	WHITE,
	BLACK,
	GRAY,
	LIGHT_GRAY
}
