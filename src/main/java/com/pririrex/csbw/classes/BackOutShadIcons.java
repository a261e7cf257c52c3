package com.pririrex.csbw.classes;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a left icon and a mic icon to the shadow style. They are stored in the same flat JSON
 * object as the parent fields.
 */
public class BackOutShadIcons extends BackOutShad implements Serializable {

    /**
     * Set when the left icon is to be drawn
     */
    public boolean leftIconUse;
    /**
     * The type of icon to be on the left
     */
    public IconType leftIcon;
    /**
     * The color of icon on the left
     */
    public int leftIconColor;
    /**
     * The file path to the icon on the left when << leftIcon == IconType.CUSTOM >>
     */
    public String leftIconCustomFile;

    /**
     * Set when the mic icon is to be drawn
     */
    public boolean micIconUse;
    /**
     * The type of icon to be on the right
     */
    public IconType micIcon;
    /**
     * The color of icon on the right
     */
    public int micIconColor;
    /**
     * The file path to the icon on the right when << micIcon == IconType.CUSTOM >>
     */
    public String micIconCustomFile;

    public BackOutShadIcons(boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor,
                            int outlineWidth, boolean shadowUse, int shadowColor, boolean leftIconUse,
                            IconType leftIcon, int leftIconColor, String leftIconCustomFile,
                            boolean micIconUse, IconType micIcon, int micIconColor, String micIconCustomFile) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth, shadowUse, shadowColor);

        this.leftIconUse = leftIconUse;
        this.leftIcon = leftIcon;
        this.leftIconColor = leftIconColor;
        this.leftIconCustomFile = leftIconCustomFile;

        this.micIconUse = micIconUse;
        this.micIcon = micIcon;
        this.micIconColor = micIconColor;
        this.micIconCustomFile = micIconCustomFile;
    }

    protected BackOutShadIcons() {
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();

        json.put("leftIconUse", leftIconUse);
        // leftIcon and micIcon must be non-null, or toString throws. Both are stored by name and
        // read back with valueOf, so renaming an IconType constant breaks stored JSON.
        json.put("leftIcon", leftIcon.toString());
        json.put("leftIconColor", leftIconColor);
        // A null custom file path is left out of the JSON rather than stored.
        if (leftIconCustomFile != null) {
            json.put("leftIconCustomFile", leftIconCustomFile);
        }

        json.put("micIconUse", micIconUse);
        json.put("micIcon", micIcon.toString());
        json.put("micIconColor", micIconColor);
        if (micIconCustomFile != null) {
            json.put("micIconCustomFile", micIconCustomFile);
        }

        return json;
    }

    @Override
    protected void fillFromJSON(JSONObject json) throws JSONException {
        super.fillFromJSON(json);

        // Every key except the two custom file paths is required, and a missing one throws
        // JSONException.
        leftIconUse = json.getBoolean("leftIconUse");
        leftIcon = IconType.valueOf(json.getString("leftIcon"));
        leftIconColor = json.getInt("leftIconColor");

        // When the key is absent the field keeps its current value, which is null for an object
        // built by fromJSON.
        if (json.has("leftIconCustomFile")) {
            leftIconCustomFile = json.getString("leftIconCustomFile");
        }

        micIconUse = json.getBoolean("micIconUse");
        micIcon = IconType.valueOf(json.getString("micIcon"));
        micIconColor = json.getInt("micIconColor");

        if (json.has("micIconCustomFile")) {
            micIconCustomFile = json.getString("micIconCustomFile");
        }
    }

    public static BackOutShadIcons fromJSON(JSONObject json) throws JSONException {
        BackOutShadIcons self = new BackOutShadIcons();
        self.fillFromJSON(json);
        return self;
    }
}
