/*
 * A suggestion entry: an IconAndTitle tagged with its SuggestionType (history, app or keyword).
 */
package com.pririrex.csbw.classes;

import android.graphics.Bitmap;

public class Suggestion extends IconAndTitle
{
	public SuggestionType type;

	public Suggestion(SuggestionType type, String id, Bitmap icon, String title)
	{
		super(id, icon, title);
		this.type = type;
	}
}
