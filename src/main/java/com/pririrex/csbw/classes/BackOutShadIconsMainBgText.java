/*
 * Extends the parent icon style with a main background toggle and colour and a text colour,
 * appending them to the parent's JSON and reading them back after the parent's keys; fromJSON
 * fills an instance built with the protected constructor.
 */
package com.pririrex.csbw.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class BackOutShadIconsMainBgText extends BackOutShadIcons {
    public boolean mainBackgroundUse;
    public int mainBackgroundColor;
    public int textColor;

    public BackOutShadIconsMainBgText(boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor,
                                      int outlineWidth, boolean shadowUse, int shadowColor, boolean leftIconUse,
                                      IconType leftIcon, int leftIconColor, String leftIconCustomFile,
                                      boolean rightIconUse, IconType rightIcon, int rightIconColor, String rightIconCustomFile,
                                      boolean mainBackgroundUse, int mainBackgroundColor, int textColor) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth, shadowUse, shadowColor,
                leftIconUse, leftIcon, leftIconColor, leftIconCustomFile,
                rightIconUse, rightIcon, rightIconColor, rightIconCustomFile);
        this.mainBackgroundUse = mainBackgroundUse;
        this.mainBackgroundColor = mainBackgroundColor;
        this.textColor = textColor;
    }

    protected BackOutShadIconsMainBgText() {
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // No version key is written, so fillFromJSON expects all three keys to be present.
        JSONObject json = super.toJSON();
        json.put("mainBackgroundUse", mainBackgroundUse);
        json.put("mainBackgroundColor", mainBackgroundColor);
        json.put("textColor", textColor);
        return json;
    }

    @Override
    protected void fillFromJSON(JSONObject json) throws JSONException {
        // getBoolean and getInt throw JSONException when a key is missing, so data saved without
        // these three keys cannot load here.
        super.fillFromJSON(json);
        mainBackgroundUse = json.getBoolean("mainBackgroundUse");
        mainBackgroundColor = json.getInt("mainBackgroundColor");
        textColor = json.getInt("textColor");
    }

    /**
     * Reads back what toJSON wrote, parent keys included.
     */
    public static BackOutShadIconsMainBgText fromJSON(JSONObject json) throws JSONException {
        BackOutShadIconsMainBgText boosi = new BackOutShadIconsMainBgText();
        boosi.fillFromJSON(json);
        return boosi;
    }
}
