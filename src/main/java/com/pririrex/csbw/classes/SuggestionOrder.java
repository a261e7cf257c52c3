/*
 * Holds one suggestion group's settings: its type, a title, an enabled flag and a count.
 */
package com.pririrex.csbw.classes;

public class SuggestionOrder
{
	public SuggestionType type;
	public String title;
	public boolean use;
	public int count;

	public SuggestionOrder(SuggestionType type, String title, boolean use, int count)
	{
		this.type = type;
		this.title = title;
		this.use = use;
		this.count = count;
	}
}
