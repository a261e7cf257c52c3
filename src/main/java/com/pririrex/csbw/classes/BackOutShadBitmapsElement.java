/*
 * Builds the icon bitmaps for flat and rounded bar styles. It then swaps in the style's own
 * background color and left-icon spacing, and records the square or circular element drawn behind
 * the icons.
 */
package com.pririrex.csbw.classes;

import android.content.Context;

import com.pririrex.csbw.R;

public class BackOutShadBitmapsElement extends BackOutShadBitmaps {
    public ElementType elementType;
    public int elementColor;
    public boolean elementShadowUse;
    // temporary variable (not used in JSON!)
    public boolean leftIconIsWide;

    public BackOutShadBitmapsElement(Context context, BackOutShadIconsBarStyle backOutIconsBarStyleFlat, DrawerIcon drawerIcon) {
        super(context, backOutIconsBarStyleFlat, drawerIcon);

        leftIconIsWide = Utils.iconIsWide(backOutIconsBarStyleFlat.leftIcon);
        // FLAT uses backgroundColor2 and every other bar type uses backgroundColor3, replacing the
        // color copied by the super constructor.
        backgroundColor = backOutIconsBarStyleFlat.barType == BarType.FLAT ?
            backOutIconsBarStyleFlat.backgroundColor2 : backOutIconsBarStyleFlat.backgroundColor3;

        if (backOutIconsBarStyleFlat.leftIconUse) {
            if (leftIconIsWide) {
                leftMargin = context.getResources().getDimensionPixelSize(R.dimen.search_bar_flat_rounded_left_icon_margin);
            } else {
                // Replaces the height set by the super constructor, including the 90% custom-file
                // case, with the bar height minus the flat-rounded margin on both sides.
                leftHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_height)
                        - context.getResources().getDimensionPixelSize(R.dimen.search_bar_flat_rounded_left_icon_margin) * 2;
            }
        }

        elementType = backOutIconsBarStyleFlat.barType == BarType.FLAT ? ElementType.SQUARE : ElementType.CIRCLE;
        elementColor = backOutIconsBarStyleFlat.elementColor;

        elementShadowUse = backOutIconsBarStyleFlat.elementShadowUse;
    }
}
