/*
 * Two placement choices, above or below, used by the icon grid defaults.
 */
package com.pririrex.csbw.classes;

public enum Placement
{
	ABOVE, BELOW
}
