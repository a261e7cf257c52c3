/*
 * Plain holder grouping three public, mutable Bitmap fields, all null until assigned.
 */
package com.pririrex.csbw.classes;

import android.graphics.Bitmap;

public class Bitmaps3 {
    public Bitmap left;
    public Bitmap right;
    public Bitmap rect;
}
