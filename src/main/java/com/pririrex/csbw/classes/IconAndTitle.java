/*
 * Adds an optional icon to an id and title, wrapped in SerializableBitmap so Java serialization
 * can carry it; a null icon stays null.
 */
package com.pririrex.csbw.classes;

import android.graphics.Bitmap;

public class IconAndTitle extends TitleAndId
{
	public SerializableBitmap icon;

	public IconAndTitle(String id, Bitmap icon, String title)
	{
		super(id, title);
		this.icon = icon != null ? new SerializableBitmap(icon) : null;
	}

	public Bitmap getBitmap()
	{
		return this.icon != null ? this.icon.getBitmap() : null;
	}
}
