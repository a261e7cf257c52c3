/*
 * Turns a saved bar or drawer style into ready-to-draw bitmaps for the left and right icons, plus
 * the pixel heights they take inside a bar of height R.dimen.widget_height. The style constructors
 * copy the base fields through the plain constructor, then load each enabled icon through Utils
 * and pick its size. A disabled icon leaves its bitmap null and its height 0. The bitmaps belong
 * to this object until recycle frees them.
 */
package com.pririrex.csbw.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pririrex.csbw.R;

public class BackOutShadBitmaps extends BackOutShad {
    public Bitmap left, right;
    public int leftHeight, leftMargin, rightHeight;

    public BackOutShadBitmaps(boolean backgroundUse, int backgroundColor, boolean outlineUse,
                              int outlineColor, int outlineWidth, boolean shadowUse,
                              int shadowColor, Bitmap left, Bitmap right) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth, shadowUse, shadowColor);
        this.left = left;
        this.right = right;
    }

    public BackOutShadBitmaps(Context context, BackOutShadIcons backOutIconsBar, DrawerIcon drawerIcon) {
        this(backOutIconsBar.backgroundUse, backOutIconsBar.backgroundColor,
             backOutIconsBar.outlineUse, backOutIconsBar.outlineColor, backOutIconsBar.outlineWidth,
             backOutIconsBar.shadowUse, backOutIconsBar.shadowColor, null, null);

        // Only the non-drawer branch below can mark the icon wide; an icon taken from drawerIcon
        // is sized as normal or custom.
        boolean isWide = false;
        if (backOutIconsBar.leftIconUse) {
            if (drawerIcon != null) {
                if (TextUtils.isEmpty(drawerIcon.iconPath)) {
                    // A leftIconColor of 0 keeps the drawer icon's own colors; any other value
                    // tints it.
                    boolean shouldRecolor = backOutIconsBar.leftIconColor != 0;
                    left = Utils.getDrawerIconBitmap(context, drawerIcon.type, shouldRecolor);
                    if (shouldRecolor) {
                        left = Utils.applyColorToIcon(left, backOutIconsBar.leftIconColor, true);
                    }
                } else {
                    // A separate mutable copy is made, so recycling left later leaves the bitmap
                    // held by drawerIcon intact.
                    left = drawerIcon.icon.copy(drawerIcon.icon.getConfig(), true);
                }
            } else {
                left = Utils.getColoredBitmapByIcon(context, backOutIconsBar.leftIcon, backOutIconsBar.leftIconCustomFile, backOutIconsBar.leftIconColor);
                isWide = Utils.iconIsWide(backOutIconsBar.leftIcon);
            }
            // The height still follows leftIcon and leftIconCustomFile, even when the bitmap came
            // from drawerIcon.
            boolean isCustom = backOutIconsBar.leftIcon == IconType.CUSTOM && !TextUtils.isEmpty(backOutIconsBar.leftIconCustomFile);
            if (isWide) {
                leftHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_height);
                leftMargin = context.getResources().getDimensionPixelSize(R.dimen.search_bar_left_icon_margin);
            } else if (isCustom) {
                // Custom files take 90% of the bar height, e.g. 48 px gives Math.round(43.2) = 43.
                // Built-in icons lose the padding on both sides instead, e.g. 48 - 2 * 8 = 32.
                leftHeight = Math.round(context.getResources().getDimensionPixelSize(R.dimen.widget_height) * 0.9f);
            } else {
                leftHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_height)
                        - context.getResources().getDimensionPixelSize(R.dimen.search_bar_left_icon_padding) * 2;
            }
        }
        if (backOutIconsBar.micIconUse) {
            right = Utils.getColoredBitmapByIcon(context, backOutIconsBar.micIcon, backOutIconsBar.micIconCustomFile, backOutIconsBar.micIconColor);
            boolean isCustom = backOutIconsBar.micIcon == IconType.CUSTOM && !TextUtils.isEmpty(backOutIconsBar.micIconCustomFile);
            if (isCustom) {
                rightHeight = Math.round(context.getResources().getDimensionPixelSize(R.dimen.widget_height) * 0.9f);
            } else {
                rightHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_height)
                        - context.getResources().getDimensionPixelSize(R.dimen.search_bar_right_icon_padding) * 2;
            }
        }
    }

    /**
     * Drawer styles get no shadow and no right icon, so only left is loaded, from the icon theme,
     * with the padded height.
     */
    public BackOutShadBitmaps(Context context, BackOutDrawerIcon backOutDrawer) {
        this(backOutDrawer.backgroundUse, backOutDrawer.backgroundColor, backOutDrawer.outlineUse,
             backOutDrawer.outlineColor, backOutDrawer.outlineWidth, false, 0, null, null);

        left = Utils.getColoredBitmapByIcon(context, backOutDrawer.iconTheme, backOutDrawer.iconColor);
        leftHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_height)
                - context.getResources().getDimensionPixelSize(R.dimen.search_bar_left_icon_padding) * 2;
    }

    /**
     * Frees the native pixel memory of both bitmaps, which must not be drawn afterwards; a null
     * icon is skipped.
     */
    public void recycle() {
        if (left != null) {
            left.recycle();
        }
        if (right != null) {
            right.recycle();
        }
    }
}
