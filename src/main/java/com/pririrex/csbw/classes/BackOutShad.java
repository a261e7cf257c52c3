/*
 * Adds an optional shadow color to the background and outline settings. toJSON appends its two
 * keys after the base keys, and fillFromJSON reads them after the base fields.
 */
package com.pririrex.csbw.classes;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BackOutShad extends BackOut implements Serializable  {

    /**
     * Set when the shadow is to be drawn
     */
    public boolean shadowUse;
    /**
     * The color of the drawn shadow
     */
    public int shadowColor;

    public BackOutShad(boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor, int outlineWidth, boolean shadowUse, int shadowColor) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth);
        this.shadowUse = shadowUse;
        this.shadowColor = shadowColor;
    }

    protected BackOutShad() {
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();

        json.put("shadowUse", shadowUse);
        json.put("shadowColor", shadowColor);

        return json;
    }

    /**
     * Both shadow keys are required, so JSON without them fails with JSONException even when the
     * base keys are valid.
     */
    @Override
    protected void fillFromJSON(JSONObject json) throws JSONException {
        super.fillFromJSON(json);

        shadowUse = json.getBoolean("shadowUse");
        shadowColor = json.getInt("shadowColor");
    }

    /**
     * Uses the protected empty constructor so the overridden fillFromJSON loads the base and
     * shadow fields in one pass.
     */
    public static BackOutShad fromJSON(JSONObject json) throws JSONException {
        BackOutShad self = new BackOutShad();
        self.fillFromJSON(json);

        return self;
    }
}
