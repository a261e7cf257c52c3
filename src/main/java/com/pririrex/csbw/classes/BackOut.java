/*
 * Holds the background and outline drawing settings shared by the widget styles, and converts them
 * to and from a flat JSON object keyed by the field names. fromJSON builds an empty instance with
 * the protected constructor and lets fillFromJSON set the fields. Subclasses that override
 * fillFromJSON and call super first therefore load their extra keys through the same path.
 */
package com.pririrex.csbw.classes;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BackOut implements Serializable {

    /**
     * Set when the background is to be drawn
     */
    public boolean backgroundUse;
    /**
     * The color of the drawn background
     */
    public int backgroundColor;

    /**
     * Set when the outline is to be drawn
     */
    public boolean outlineUse;
    /**
     * The color of the drawn outline
     */
    public int outlineColor;
    /**
     * The thickness of the drawn outline
     */
    public int outlineWidth;

    public BackOut(boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor, int outlineWidth) {
        this.backgroundUse = backgroundUse;
        this.backgroundColor = backgroundColor;

        this.outlineUse = outlineUse;
        this.outlineColor = outlineColor;
        this.outlineWidth = outlineWidth;
    }

    protected BackOut() {
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("backgroundUse", backgroundUse);
        json.put("backgroundColor", backgroundColor);

        json.put("outlineUse", outlineUse);
        json.put("outlineColor", outlineColor);
        json.put("outlineWidth", outlineWidth);

        return json;
    }

    /**
     * All five keys are required: getBoolean and getInt throw JSONException when one is missing,
     * so the keys written by toJSON and read here must stay identical.
     */
    protected void fillFromJSON(JSONObject json) throws JSONException {
        backgroundUse = json.getBoolean("backgroundUse");
        backgroundColor = json.getInt("backgroundColor");

        outlineUse = json.getBoolean("outlineUse");
        outlineColor = json.getInt("outlineColor");
        outlineWidth = json.getInt("outlineWidth");
    }

    public static BackOut fromJSON(JSONObject json) throws JSONException {
        BackOut self = new BackOut();
        self.fillFromJSON(json);
        return self;
    }
}
