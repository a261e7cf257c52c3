/*
 * Pairs a background and outline style with one bitmap icon and its margin and scale, for drawing
 * a single icon.
 */
package com.pririrex.csbw.classes;

import android.graphics.Bitmap;

public class BackOutIcon extends BackOut {
    public Bitmap icon;
    public int margin;
    public int scale;

    public BackOutIcon(boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor, int outlineWidth, Bitmap icon, int margin, int scale) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth);
        this.icon = icon;
        this.margin = margin;
        this.scale = scale;
    }

    /**
     * Copies the five base style fields from an existing BackOut, so the icon can reuse a loaded
     * style.
     */
    public BackOutIcon(BackOut backOut, Bitmap icon, int margin, int scale) {
        this(backOut.backgroundUse, backOut.backgroundColor, backOut.outlineUse, backOut.outlineColor, backOut.outlineWidth, icon, margin, scale);
    }
}
