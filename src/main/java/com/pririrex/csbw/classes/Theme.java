/*
 * Bundles a titled set of four styles, for the widget, the widget icons, the search bar and the
 * drawer icons. It maps the set to and from a JSONObject using the keys title, widget, widgetIcon,
 * searchBar and drawerIcon. toJSON does not write the id field, so fromJSON leaves it null.
 */
package com.pririrex.csbw.classes;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Theme implements Serializable
{
	public String id;
	public String title;
	public BackOutShadIconsBarStyle widgetStyle;
	public BackOutDrawerIcon widgetIconStyle;
	public BackOutShadIconsMainBgText searchBarStyle;
	public BackOutDrawerIcon drawerIconStyle;

	public Theme(String title, BackOutShadIconsBarStyle widgetStyle, BackOutDrawerIcon widgetIconStyle, BackOutShadIconsMainBgText searchBarStyle, BackOutDrawerIcon drawerIconStyle)
	{
		this.title = title;
		this.widgetStyle = widgetStyle;
		this.widgetIconStyle = widgetIconStyle;
		this.searchBarStyle = searchBarStyle;
		this.drawerIconStyle = drawerIconStyle;
	}

	protected Theme()
	{
	}

	/**
	 * Every style must be non-null, since each one is asked for its own toJSON.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject res = new JSONObject();
		res.put("title", this.title);
		res.put("widget", this.widgetStyle.toJSON());
		res.put("widgetIcon", this.widgetIconStyle.toJSON());
		res.put("searchBar", this.searchBarStyle.toJSON());
		res.put("drawerIcon", this.drawerIconStyle.toJSON());
		return res;
	}

	/**
	 * All five keys are required: getString and getJSONObject throw JSONException when one is
	 * missing.
	 */
	public static Theme fromJSON(JSONObject obj) throws JSONException
	{
		Theme res = new Theme();
		res.title = obj.getString("title");
		res.widgetStyle = BackOutShadIconsBarStyle.fromJSON(obj.getJSONObject("widget"));
		res.widgetIconStyle = BackOutDrawerIcon.fromJSON(obj.getJSONObject("widgetIcon"));
		res.searchBarStyle = BackOutShadIconsMainBgText.fromJSON(obj.getJSONObject("searchBar"));
		res.drawerIconStyle = BackOutDrawerIcon.fromJSON(obj.getJSONObject("drawerIcon"));
		return res;
	}
}
