/*
 * Extends the background and outline settings with the layout of an icon-drawer widget: placement,
 * icon theme and color, labels, column count, grid lines, and the add and settings icons. toJSON
 * writes every field after the base keys. fillFromJSON reads them back after the base fields and
 * fills fixed defaults for the keys that may be absent.
 */
package com.pririrex.csbw.classes;

import android.graphics.Color;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BackOutDrawerIcon extends BackOut implements Serializable {
    public Placement placement;
    public boolean showDrawer;
    public IconTheme iconTheme;
    public int iconColor;
    public boolean iconLabelUse;
    public int iconLabelColor;
    /**
     * Upper bound on icons per row; BackOutShadBitmapsGrid lowers it to the icon count when there
     * are fewer icons.
     */
    public int columns;
    public boolean gridLinesUse;
    public int gridLinesColor;
    public boolean addIconUse;
    public boolean settingsIconUse;

    public BackOutDrawerIcon(Placement placement, boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor,
                             int outlineWidth, boolean showDrawer, IconTheme iconTheme, int iconColor, boolean iconLabelUse,
                             int iconLabelColor, int columns, boolean gridLinesUse, int gridLinesColor,
                             boolean addIconUse, boolean settingsIconUse) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth);

        this.placement = placement;
        this.showDrawer = showDrawer;
        this.iconTheme = iconTheme;
        this.iconColor = iconColor;
        this.iconLabelUse = iconLabelUse;
        this.iconLabelColor = iconLabelColor;

        this.columns = columns;
        this.gridLinesUse = gridLinesUse;
        this.gridLinesColor = gridLinesColor;
        this.addIconUse = addIconUse;
        this.settingsIconUse = settingsIconUse;
    }

    protected BackOutDrawerIcon() {
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("placement", placement);
        json.put("showDrawer", showDrawer);
        // The theme is stored as a string and read back with IconTheme.valueOf, so the stored text
        // must equal a constant name or loading throws IllegalArgumentException.
        json.put("iconTheme", iconTheme.toString());
        json.put("iconColor", iconColor);
        json.put("iconLabelUse", iconLabelUse);
        json.put("iconLabelColor", iconLabelColor);
        json.put("columns", columns);
        json.put("gridLinesUse", gridLinesUse);
        json.put("gridLinesColor", gridLinesColor);
        json.put("addIconUse", addIconUse);
        json.put("settingsIconUse", settingsIconUse);
        return json;
    }

    @Override
    protected void fillFromJSON(JSONObject json) throws JSONException {
        super.fillFromJSON(json);
        // Missing optional keys get fixed defaults: placement falls back to
        // Defaults.WIDGET_ICON_PLACEMENT, labels are off and white, and the add and settings icons
        // are shown. showDrawer, iconTheme, iconColor, columns and the grid line keys have no
        // default and throw JSONException when absent.
        if (json.has("placement")) {
            placement = Placement.valueOf(json.getString("placement"));
        } else {
            placement = Defaults.WIDGET_ICON_PLACEMENT;
        }
        showDrawer = json.getBoolean("showDrawer");
        iconTheme = IconTheme.valueOf(json.getString("iconTheme"));
        iconColor = json.getInt("iconColor");
        if (json.has("iconLabelUse")) {
            iconLabelUse = json.getBoolean("iconLabelUse");
        } else {
            iconLabelUse = false;
        }
        if (json.has("iconLabelColor")) {
            iconLabelColor = json.getInt("iconLabelColor");
        } else {
            iconLabelColor = Color.WHITE;
        }
        columns = json.getInt("columns");
        gridLinesUse = json.getBoolean("gridLinesUse");
        gridLinesColor = json.getInt("gridLinesColor");
        if (json.has("addIconUse")) {
            addIconUse = json.getBoolean("addIconUse");
        } else {
            addIconUse = true;
        }
        if (json.has("settingsIconUse")) {
            settingsIconUse = json.getBoolean("settingsIconUse");
        } else {
            settingsIconUse = true;
        }
    }

    /**
     * Mirrors BackOut.fromJSON, so one call restores the base and drawer fields together.
     */
    public static BackOutDrawerIcon fromJSON(JSONObject json) throws JSONException {
        BackOutDrawerIcon self = new BackOutDrawerIcon();
        self.fillFromJSON(json);
        return self;
    }
}
