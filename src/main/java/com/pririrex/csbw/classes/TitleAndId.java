/*
 * A Serializable pair of an id and a title, and the base class of IconAndTitle.
 */
package com.pririrex.csbw.classes;

import java.io.Serializable;

public class TitleAndId implements Serializable
{
	public String id;
	public String title;

	public TitleAndId(String id, String title)
	{
		this.id = id;
		this.title = title;
	}
}
