/*
 * Adds a caption and its color to the left and right icon bitmaps of a bar that shows text.
 */
package com.pririrex.csbw.classes;

import android.content.Context;
import android.graphics.Bitmap;

import com.pririrex.csbw.R;

public class BackOutShadBitmapsText extends BackOutShadBitmaps {

    public String text;
    public int textColor;

    public BackOutShadBitmapsText(boolean backgroundUse, int backgroundColor, boolean outlineUse, int outlineColor, int outlineWidth, boolean shadowUse, int shadowColor, Bitmap left, Bitmap right, String text, int textColor) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth, shadowUse, shadowColor, left, right);
        this.text = text;
        this.textColor = textColor;
    }

    public BackOutShadBitmapsText(Context context, BackOutShadIconsMainBgText backOutIconsMainBgText, DrawerIcon drawerIcon) {
        super(context, backOutIconsMainBgText, drawerIcon);

        // The caption is the fixed string resource R.string.text; the icons and base fields come
        // from the BackOutShadBitmaps constructor.
        text = context.getString(R.string.text);
        textColor = backOutIconsMainBgText.textColor;
    }
}
