/*
 * Prepares one bitmap, and optionally one label, per drawer icon for drawing a grid of icons over
 * the drawer's background and outline. The configuration constructor fills both lists in the order
 * of drawerIcons. recycle frees every bitmap and empties the list.
 */
package com.pririrex.csbw.classes;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BackOutShadBitmapsGrid extends BackOut {
    public List<Bitmap> bitmaps;
    /**
     * Empty when labels are off; otherwise it holds one title per bitmap, at the same index.
     */
    public List<String> labels;
    public int columns;
    public int labelColor;
    public int gridColor;
    public int gridWidth;

    public BackOutShadBitmapsGrid(boolean backgroundUse, int backgroundColor, boolean outlineUse,
                                  int outlineColor, int outlineWidth, List<Bitmap> bitmaps,
                                  List<String> labels, int columns, int labelColor, int gridColor, int gridWidth) {
        super(backgroundUse, backgroundColor, outlineUse, outlineColor, outlineWidth);
        this.bitmaps = bitmaps;
        this.labels = labels;
        this.columns = columns;
        this.labelColor = labelColor;
        this.gridColor = gridColor;
        this.gridWidth = gridWidth;
    }

    public BackOutShadBitmapsGrid(Context context, BackOutDrawerIcon backOutDrawer, List<DrawerIcon> drawerIcons) {
        // Columns never exceed the icon count: 4 columns with 3 icons gives 3, and no icons gives
        // 0. The grid color becomes 0 when grid lines are off, and the grid width is fixed at 1.
        this(backOutDrawer.backgroundUse, backOutDrawer.backgroundColor, backOutDrawer.outlineUse,
             backOutDrawer.outlineColor, backOutDrawer.outlineWidth, new ArrayList<Bitmap>(),
             new ArrayList<String>(), Math.min(backOutDrawer.columns, drawerIcons.size()),
             backOutDrawer.iconLabelColor, backOutDrawer.gridLinesUse ? backOutDrawer.gridLinesColor : 0, 1);

        for (DrawerIcon drawerIcon: drawerIcons) {
            Bitmap bitmap = Utils.getBitmapDrawerIcon(context, backOutDrawer, drawerIcon);
            bitmaps.add(bitmap);
            if (backOutDrawer.iconLabelUse) {
                labels.add(drawerIcon.title);
            }
        }
    }

    public void recycle() {
        for (Bitmap b: bitmaps) {
            if (b != null) {
                b.recycle();
            }
        }
        bitmaps.clear();
    }
}
