/*
 * Describes one icon entry by its type, data, id, title, scale, icon path and optional bitmap, and
 * converts it to and from a JSONObject. toJSON always writes type and scale and skips every other
 * field that is null. fromJSON reads the fields back and leaves any absent one null, so an entry
 * with a null title round-trips with a null title.
 */
package com.pririrex.csbw.classes;

import android.graphics.Bitmap;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerIcon
{
	public Bitmap	icon;
	public DrawerIconType type;
	public String	id;
	public String	title;
	public String	iconPath;
	public String data;
	public int scale;

	public DrawerIcon(DrawerIconType type, String data, String id, String title, int scale, String iconPath, Bitmap icon)
	{
		this.type = type;
		this.data = data;
		this.id = id;
		this.title = title;
		this.scale = scale;
		this.iconPath = iconPath;
		this.icon = icon;
	}

	public DrawerIcon(DrawerIconType type, String data, String id, String title, int scale, String iconPath)
	{
		this(type, data, id, title, scale, iconPath, null);
	}

	/**
	 * Gives the entry a fresh random UUID as its id and a scale of 100, with no icon path or
	 * bitmap.
	 */
	public DrawerIcon(DrawerIconType type, String data, String title)
	{
		this(type, data, UUID.randomUUID().toString(), title, 100, null, null);
	}

	/**
	 * Used only by fromJSON, which fills in the fields one by one.
	 */
	private DrawerIcon()
	{
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject res = new JSONObject();
		res.put("type", this.type.toString());

		if (this.data != null)
		{
			res.put("data", this.data);
		}
		if (this.id != null)
		{
			res.put("id", this.id);
		}
		if (this.title != null)
		{
			res.put("title", this.title);
		}
		res.put("scale", this.scale);
		if (this.iconPath != null)
		{
			res.put("iconPath", this.iconPath);
		}
		if (this.icon != null)
		{
			res.put("icon", Utils.bitmapToString(this.icon));
		}
		return res;
	}

	/**
	 * The type and scale keys are required: a missing key makes getString or getInt throw
	 * JSONException, and an unknown type name makes valueOf throw IllegalArgumentException.
	 */
	public static DrawerIcon fromJSON(JSONObject obj) throws JSONException
	{
		DrawerIcon res = new DrawerIcon();

		res.type = DrawerIconType.valueOf(obj.getString("type"));
		if (obj.has("data"))
		{
			res.data = obj.getString("data");
		}
		if (obj.has("id"))
		{
			res.id = obj.getString("id");
		}
		if (obj.has("title"))
		{
			res.title = obj.getString("title");
		}
		res.scale = obj.getInt("scale");
		if (obj.has("iconPath"))
		{
			res.iconPath = obj.getString("iconPath");
		}
		if (obj.has("icon"))
		{
			res.icon = Utils.stringToBitmap(obj.getString("icon"));
		}
		return res;
	}

	@Override
	public String toString()
	{
		return String.format("DrawerIcon {%s, %s, title=%s, data=%s, scale=%d, iconPath=%s}", this.type.toString(), this.id, this.title, this.data, this.scale, this.iconPath);
	}
}
