/*
 * Renders bar-shaped backgrounds into new ARGB_8888 bitmaps: rounded rectangles with optional
 * fill, outline and blurred shadow, plus icons, text and grids drawn on top. The drawRect
 * overloads are chosen by argument type, and several reuse a simpler overload by casting to a
 * parent type first and then drawing extra layers. The three drawRectParts overloads split a bar
 * into a Bitmaps3 of left, middle (rect) and right pieces, and the drawRect overload for the same
 * type composites those pieces onto one bitmap and recycles them. drawRectInner is the shared
 * drawing step for the body of every shape. Pixel sizes are computed once from dp constants
 * through Utils.dpToPixel.
 */
package com.pririrex.csbw.classes;

import android.animation.ArgbEvaluator;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * Holds only static methods and constants; each public method returns a newly created bitmap or
 * Bitmaps3, which the caller then owns.
 */
public class BarPainter {
    private static final int RECT_CORNERS_DP = 2;
    /**
     * Corner radius for the plain, shadowed and icon rectangles. Like every pixel constant here it
     * is computed once, when the class loads, from whatever Utils.dpToPixel returns at that
     * moment.
     */
    private static final int RECT_CORNERS_PX = Math.round(Utils.dpToPixel(RECT_CORNERS_DP));

    private static final int SHADOW_WIDTH_DP = 2;
    private static final int SHADOW_WIDTH_PX = Math.round(Utils.dpToPixel(SHADOW_WIDTH_DP));
    /**
     * The blur radius is a third of the shadow width, divided as a float before rounding; a 6 px
     * shadow gives Math.round(6 / 3) = 2.
     */
    private static final int SHADOW_BLUR_RADIUS_PX = Math.round(Utils.dpToPixel(SHADOW_WIDTH_DP) / 3);

    /**
     * Raw pixels, not scaled by density; this is the stroke width of the red cross that marks a
     * zero background color.
     */
    private static final int TRANSPARENT_LINES_WIDTH_PX = 4;
    /**
     * Three quarters of the shadow width, used as the blur radius of the text shadows in the sided
     * bar.
     */
    private static final int SHADOW_SHORT_WIDTH_PX = Math.round(Utils.dpToPixel(SHADOW_WIDTH_DP) * 3 / 4);
    private static final int TEXT_PADDING_DP = 16;
    private static final int TEXT_PADDING_PX = Math.round(Utils.dpToPixel(TEXT_PADDING_DP));
    private static final int PIXEL_TYPE_GAP_DP = 4;
    private static final int PIXEL_TYPE_GAP_PX = Math.round(Utils.dpToPixel(PIXEL_TYPE_GAP_DP));

    private static final int DATE_MARGIN_DP = 6;
    private static final int DATE_MARGIN_PX = Math.round(Utils.dpToPixel(DATE_MARGIN_DP));

    private static final int WEATHER_ICON_SIZE_DP = 28;
    private static final int WEATHER_ICON_SIZE_PX = Math.round(Utils.dpToPixel(WEATHER_ICON_SIZE_DP));

    /**
     * Draws one rounded rectangle onto an existing bitmap. pixelRight and pixelBottom act as a
     * width and a height: the right edge is pixelLeft + pixelRight and the bottom edge is pixelTop
     * + pixelBottom. With the outline on, every edge is moved inward by outlineWidth, so the
     * stroke, which Android centres on the path, stays inside the requested box. Pixels inside
     * clip are never touched.
     */
    private static void drawRectInner(Bitmap bitmap, int pixelLeft, int pixelTop, int pixelRight, int pixelBottom,
                                      int corners, BackOut backOut, Path clip) {
        Canvas canvas = new Canvas(bitmap);

        if (clip != null) {
            // DIFFERENCE removes the path from the drawable area, so everything drawn afterwards
            // skips the region inside clip.
            canvas.clipPath(clip, Region.Op.DIFFERENCE);
        }

        int offset = backOut.outlineUse ? backOut.outlineWidth : 0;

        // Example: left 0, top 0, width 100, height 40 and an outline of 3 give the rectangle (3,
        // 3, 97, 37).
        RectF rect = new RectF(
                offset + pixelLeft,
                offset + pixelTop,
                -offset + pixelRight + pixelLeft,
                -offset + pixelBottom + pixelTop);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (backOut.backgroundUse) {
            // A background color of 0, which is fully transparent, is filled with white instead,
            // and the two red diagonals below are drawn over it.
            paint.setColor(backOut.backgroundColor != 0 ? backOut.backgroundColor : Color.WHITE);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRoundRect(rect, corners, corners, paint);
            if (backOut.backgroundColor == 0) {
                paint.setStrokeWidth(TRANSPARENT_LINES_WIDTH_PX);
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.STROKE);
                // The diagonals run corner to corner, each end pulled in by the corner radius so
                // they stop short of the rounded corners.
                canvas.drawLine(rect.left + corners, rect.top + corners, rect.right - corners, rect.bottom - corners, paint);
                canvas.drawLine(rect.right - corners, rect.top + corners, rect.left + corners, rect.bottom - corners, paint);
            }
        }

        // The outline is stroked after the fill so it lies on top of it; the same paint is reused,
        // so the style and width are set again here.
        if (backOut.outlineUse) {
            paint.setStrokeWidth(backOut.outlineWidth);
            paint.setColor(backOut.outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, corners, corners, paint);
        }

    }

    /**
     * Same as above with no clip, so the whole bitmap can be drawn on.
     */
    private static void drawRectInner(Bitmap bitmap, int pixelLeft, int pixelTop, int pixelRight, int pixelBottom,
                                      int corners, BackOut backOut) {
        drawRectInner(bitmap, pixelLeft, pixelTop, pixelRight, pixelBottom, corners, backOut, null);
    }

    /**
     * Plain bar: the body fills the whole bitmap with the fixed corner radius and no shadow.
     */
    public static Bitmap drawRect(int width, int height, BackOut backOut) {
        int corners = RECT_CORNERS_PX;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        drawRectInner(bitmap, 0, 0, width, height, corners, backOut);

        return bitmap;
    }

    /**
     * Falls back to the plain bar when the shadow is off. Otherwise a blurred outline is drawn on
     * a rectangle that starts shadow pixels in from the top and left and reaches the right and
     * bottom edges, and the body is drawn inset by shadow on every side. Example: width 200 with a
     * 6 px shadow puts the shadow rectangle at x 6..200 and the body at x 6..194.
     */
    public static Bitmap drawRect(int width, int height, BackOutShad backOutShad) {
        if (!backOutShad.shadowUse)
            return drawRect(width, height, (BackOut) backOutShad);

        int corners = RECT_CORNERS_PX;
        int shadow = SHADOW_WIDTH_PX;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        RectF rect = new RectF(shadow, shadow, width, height);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backOutShad.shadowColor);
        paint.setStyle(Paint.Style.STROKE);
        // OUTER keeps only the blur that lies outside the stroked shape and leaves nothing inside
        // it.
        paint.setMaskFilter(new BlurMaskFilter(SHADOW_BLUR_RADIUS_PX, BlurMaskFilter.Blur.OUTER));

        canvas.drawRoundRect(rect, corners, corners, paint);

        // The body is drawn after the shadow so it covers whatever part of the blur falls inside
        // it.
        drawRectInner(bitmap, shadow, shadow, width - 2 * shadow, height - 2 * shadow, corners, backOutShad);

        return bitmap;
    }

    /**
     * Draws the plain bar, then the icon stretched to the box left after taking margin off each
     * side, scaled by scale as a percentage and kept centred on that box. Example: 100 by 60 with
     * margin 10 gives an 80 by 40 box; scale 120 makes the icon 96 by 48, and the corrections of 8
     * and 4 place it at (2, 6).
     */
    public static Bitmap drawRect(int width, int height, BackOutIcon backOutIcon) {
        Bitmap bm = BarPainter.drawRect(width, height, (BackOut) backOutIcon);

        if (backOutIcon.icon != null) {
            int margin = backOutIcon.margin;
            Canvas canvas = new Canvas(bm);

            Rect bounds = new Rect(
                    margin,
                    margin,
                    width - margin,
                    height - margin
            );
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            float scale = backOutIcon.scale / 100f;
            float scaleCorrectionW = (bounds.width() * scale - bounds.width()) / 2f;
            float scaleCorrectionH = (bounds.height() * scale - bounds.height()) / 2f;
            Bitmap scaledIcon = Bitmap.createScaledBitmap(
                    backOutIcon.icon,
                    Math.round(bounds.width() * scale),
                    Math.round(bounds.height() * scale),
                    true
            );
            canvas.drawBitmap(scaledIcon, bounds.left - scaleCorrectionW, bounds.top - scaleCorrectionH, paint);
            // Only the scaled copy is recycled; the caller's icon is left as is. At the icon's own
            // size, an immutable icon comes back as itself.
            if (scaledIcon != backOutIcon.icon)
                scaledIcon.recycle();
        }

        return bm;
    }

    /**
     * Builds the shadowed bar as rect, and puts each side icon, if given, into its own small
     * bitmap; a side with no icon stays null. Each icon is scaled to its configured height with
     * its aspect ratio kept and is centred vertically.
     */
    public static Bitmaps3 drawRectParts(int width, int height, BackOutShadBitmaps args, boolean debug) {
        Bitmaps3 ret = new Bitmaps3();

        ret.rect = drawRect(width, height, (BackOutShad) args);

        if (args.left != null) {
            int drawableLeftWidth = args.left.getWidth();
            int drawableLeftHeight = args.left.getHeight();

            // The left margin equals the vertical margin plus leftMargin. Example: height 60,
            // leftHeight 40, leftMargin 4 gives marginTop 10 and marginLeft 14, and a 20 by 40
            // source gives bounds (14, 10, 34, 50).
            int marginTop = (height - args.leftHeight) / 2;
            int marginLeft = marginTop + args.leftMargin;
            float scale = (float) args.leftHeight / drawableLeftHeight;

            Rect bounds = new Rect(
                    marginLeft,
                    marginTop,
                    marginLeft + Math.round(drawableLeftWidth * scale),
                    marginTop + Math.round(drawableLeftHeight * scale)
            );
            // The width is the icon's right edge, so the piece ends exactly where the icon ends;
            // in the example above it is 34 wide.
            ret.left = Bitmap.createBitmap(
                    bounds.left + bounds.width(),  //width
                    height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret.left);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Bitmap scaledIcon = Bitmap.createScaledBitmap(args.left, bounds.width(), bounds.height(), true);
            canvas.drawBitmap(scaledIcon, bounds.left, bounds.top, paint);
            // The scaled copy is created inside this method, so it is recycled once it has been
            // drawn.
            scaledIcon.recycle();
        }

        if (args.right != null) {
            int drawableRightWidth = args.right.getWidth();
            int drawableRightHeight = args.right.getHeight();

            // The vertical margin also serves as the horizontal margin, and the icon is aligned to
            // the bottom margin line. Example: height 60 and rightHeight 30 give a margin of 15
            // and a bottom of 45; a 30 by 30 source gives bounds (15, 15, 45, 45).
            int marginLeft = (height - args.rightHeight) / 2;
            int marginBottom = height - marginLeft;
            float scale = (float) args.rightHeight / drawableRightHeight;

            Rect bounds = new Rect(
                    marginLeft,
                    marginBottom - Math.round(drawableRightHeight * scale),
                    marginLeft + Math.round(drawableRightWidth * scale),
                    marginBottom
            );
            // Width is the icon width plus the margin on both sides, 60 in the example above, so
            // the icon keeps the same distance from the bar's right edge.
            ret.right = Bitmap.createBitmap(
                    bounds.width() + 2 * marginLeft, //width
                    height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret.right);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Bitmap scaledIcon = Bitmap.createScaledBitmap(args.right, bounds.width(), bounds.height(), true);
            canvas.drawBitmap(scaledIcon, bounds.left, bounds.top, paint);
            scaledIcon.recycle();
        }

        return ret;
    }

    /**
     * Draws the side pieces onto the bar in place and recycles them; the left piece goes at x 0
     * and the right piece sits flush with the right edge. Both pieces are as tall as the bar, so
     * their vertical offset is 0.
     */
    public static Bitmap drawRect(int width, int height, BackOutShadBitmaps args) {
        Bitmaps3 bitmaps3 = drawRectParts(width, height, args, true);

        Canvas canvas = new Canvas(bitmaps3.rect);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (bitmaps3.left != null) {
            canvas.drawBitmap(bitmaps3.left, 0, (height - bitmaps3.left.getHeight()) / 2, paint);
            bitmaps3.left.recycle();
        }

        if (bitmaps3.right != null) {
            canvas.drawBitmap(bitmaps3.right, width - bitmaps3.right.getWidth(), (height - bitmaps3.right.getHeight()) / 2, paint);
            bitmaps3.right.recycle();
        }

        return bitmaps3.rect;
    }

    /**
     * Builds a pill whose ends are semicircles, with a filled strip that joins one rounded end to
     * the outer edge, on the side given by args.side; the optional weather and date text goes into
     * a separate full-width bitmap in the other slot. rect is left unset. Drawing order matters:
     * strip, side outline, shadow, then the pill body, so the body covers the inner ends of the
     * others, and the icon last.
     */
    public static Bitmaps3 drawRectParts(int width, int height, BackOutShadSidedBitmap args, boolean debug) {
        Bitmaps3 ret = new Bitmaps3();

        // Example: height 60 gives a corner radius of 30 and a pill width of Math.round(30 *
        // 3.074) = 92, or 126 for a wide icon.
        int cornerRadius = height / 2;
        float bitmapWHRatio = !args.iconIsWide ? 3.074f : 4.2f;
        int bitmapsWidth = Math.round(cornerRadius * bitmapWHRatio);
        // With a side background the strip is a fifth of the corner radius, 6 px for height 60;
        // without one it is the fixed gap.
        int sideLength = args.sideBackgroundUse ? Math.round(cornerRadius * 0.2f) : PIXEL_TYPE_GAP_PX;
        // For a left bar the pill is pushed right by the strip length so the strip occupies the
        // outer left edge; for a right bar the pill starts at 0 and the strip lies past its right
        // end.
        int left = args.side == BarSide.LEFT ? sideLength : 0;
        int shadow = args.shadowUse ? SHADOW_WIDTH_PX : 0;

        Bitmap s;
        s = Bitmap.createBitmap(
                sideLength + bitmapsWidth, //width
                height,
                Bitmap.Config.ARGB_8888);

        if (args.side == BarSide.LEFT) {
            ret.left = s;
        } else {
            ret.right = s;
        }

        int sideOutline = args.sideOutlineUse ? args.sideOutlineWidth : 0;

        // Strip rectangle. On the left it starts 5 px off the canvas; on the right it starts 5 px
        // inside the pill's right end and runs past the bitmap edge. In both cases it reaches a
        // corner radius into the pill, and the clip below erases that overlap. Vertically it stays
        // inside the shadow and the side outline.
        int xl = args.side == BarSide.LEFT ? -5 : left + bitmapsWidth - cornerRadius + 5;
        int yl = sideOutline + shadow;
        int xr = xl + cornerRadius + sideLength;
        int yr = height - sideOutline - shadow;

        // The strip's fill comes from the side background settings; it uses the bar's outline
        // width, so its edges are inset the same way as the bar's.
        BackOut backOut = new BackOut(
                args.sideBackgroundUse,
                args.sideBackgroundColor,
                !args.sideOutlineUse && args.outlineUse,
                0,
                args.outlineWidth
        );

        // The pill outline, shrunk by the outline width and the shadow, is the clip that keeps the
        // strip out of the pill, so the strip shows only between the pill's rounded end and the
        // outer edge.
        Path path = new Path();
        int gap = args.outlineUse ? args.outlineWidth : 0;
        path.addRoundRect(
                new RectF(
                        left + (args.side == BarSide.LEFT ? 2 : 0),
                        0 + gap,
                        bitmapsWidth - shadow - gap + left,
                        height - shadow - gap
                ), cornerRadius, cornerRadius, Path.Direction.CW);


        drawRectInner(s, xl, yl, xr - xl, yr - yl, 0, backOut, path);

        // Side outline is two horizontal lines along the strip's top and bottom; they are drawn on
        // a fresh, unclipped canvas.
        if (args.sideOutlineUse) {
            Canvas canvas = new Canvas(s);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            paint.setStrokeWidth(args.sideOutlineWidth);
            paint.setColor(args.sideOutlineColor);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawLine(xl, yl, xr, yl, paint);
            canvas.drawLine(xl, yr, xr, yr, paint);
        }

        if (args.shadowUse) {
            Canvas canvas = new Canvas(s);

            // The shadow rectangle reaches shadow pixels past the pill on a left bar and stops
            // shadow pixels short on a right bar.
            RectF rect = new RectF(
                    left,
                    shadow,
                    bitmapsWidth + (args.side == BarSide.LEFT ? shadow : -shadow),
                    height - shadow
            );

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(args.shadowColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setMaskFilter(new BlurMaskFilter(SHADOW_BLUR_RADIUS_PX, BlurMaskFilter.Blur.OUTER));

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }

        // The pill body is inset by the shadow at top and bottom, shifted by half the shadow
        // horizontally, and is the full pill width minus twice the shadow.
        int pr = shadow;
        xl = left + pr / 2;
        yl = 0 + pr;
        xr = xl + bitmapsWidth - 2 * pr;
        yr = yl + height - 2 * pr;

        drawRectInner(s, xl, yl, xr - xl, yr - yl, cornerRadius, args);

        if (args.icon != null) {
            // Icon height: 0.9 of the bar height when iconDrawMax is set, else height / 2.1 for a
            // narrow icon or 1.2 times the height for a wide one; for height 60 that is 54, 29 or
            // 72.
            int iconSize = Math.round(!args.iconDrawMax ?
                    !args.iconIsWide ? height / 2.1f : height * 1.2f :
                    height * 0.9f);
            float iconWidth = args.icon.getWidth();
            float iconHeight = args.icon.getHeight();

            float iconScale = (float) iconSize / iconHeight;
            int marginTop = Math.round((height - iconSize) / 2f);
            // Wide icons are pushed down by 3% of their scaled height. Example: a 200 by 100 wide
            // icon at height 60 scales by 0.72 to 144 by 72, gets marginTop -6 and an offset of 2,
            // and is centred across the 126 px pill, so it starts at left - 9 and overflows the
            // pill.
            int centerOffset = !args.iconIsWide ? 0 : Math.round(iconHeight * iconScale * 0.03F);
            float w = iconWidth * iconScale;
            int marginLeft = left + Math.round((bitmapsWidth - Math.round(w)) / 2f);

            Canvas canvas = new Canvas(s);
            Rect bounds = new Rect(
                    marginLeft,
                    marginTop + centerOffset,
                    marginLeft + Math.round(iconWidth * iconScale),
                    marginTop + Math.round(iconHeight * iconScale) + centerOffset
            );
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Bitmap scaledIcon = Bitmap.createScaledBitmap(args.icon, bounds.width(), bounds.height(), true);
            canvas.drawBitmap(scaledIcon, bounds.left, bounds.top, paint);
            scaledIcon.recycle();
        }

        Bitmap textThing = null;

        boolean weatherThings = args.weather != null || args.weatherIcon != null;
        boolean dateThings = args.date != null;
        if (weatherThings) {
            // weather
            {
                // The text piece spans the whole bar width and goes into the slot opposite the
                // pill. Its text is anchored to the edge away from the pill: right aligned at
                // width minus the margin for a left bar, left aligned at the margin otherwise.
                textThing = Bitmap.createBitmap(
                        Math.round(width), //width
                        height,
                        Bitmap.Config.ARGB_8888);

                if (args.side == BarSide.LEFT) {
                    ret.right = textThing;
                } else {
                    ret.left = textThing;
                }

                float textSize = height / 1.75f;

                Rect bounds = null;
                if (args.weather != null) {
                    Paint paint = new Paint();
                    String text = args.weather;

                    // Pass 0 draws the blurred shadow in dateShadowColor and runs only when
                    // dateShadowUse is set; pass 1 draws the text itself. bounds keeps the last
                    // measurement for placing the weather icon.
                    for (int i = !args.dateShadowUse ? 1 : 0; i <= 1; i++) {

                        paint.reset();

                        Canvas canvas = new Canvas(textThing);

                        if (i == 0) {
                            paint.setMaskFilter(new BlurMaskFilter(SHADOW_SHORT_WIDTH_PX, BlurMaskFilter.Blur.OUTER));
                        }
                        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                        paint.setTextSize(textSize);

                        paint.setTextAlign(args.side == BarSide.LEFT ? Paint.Align.RIGHT : Paint.Align.LEFT);
                        paint.setColor(i == 0 ? args.dateShadowColor : args.weatherColor);
                        paint.setAntiAlias(true);
                        bounds = new Rect();
                        paint.getTextBounds(text, 0, text.length(), bounds);
                        int dateMarginLeft = args.side == BarSide.LEFT ? textThing.getWidth() - DATE_MARGIN_PX : DATE_MARGIN_PX;
                        // Without a date the baseline drops by half the text height so the text is
                        // centred vertically; with a date the baseline sits at the middle and the
                        // weather stays in the upper half.
                        float dateY =
                                height / 2f +
                                        (!dateThings ? bounds.height() / 2f : 0);

                        canvas.drawText(text, dateMarginLeft, dateY, paint);
                    }
                }
                if (args.weatherIcon != null) {
                    // The icon sits on the pill side of the weather text, separated from it by 2.5
                    // margins. Without weather text the width term is 0, so the icon is placed as
                    // if the text were empty.
                    float x = args.side == BarSide.LEFT ?
                            textThing.getWidth() - DATE_MARGIN_PX - (bounds != null ? bounds.width() : 0) -
                                    WEATHER_ICON_SIZE_PX - 2.5f * DATE_MARGIN_PX :
                            DATE_MARGIN_PX + 2.5f * DATE_MARGIN_PX + (bounds != null ? bounds.width() : 0);
                    x = Math.round(x);

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);

                    Canvas canvas = new Canvas(textThing);

                    Bitmap scaledIcon = Bitmap.createScaledBitmap(args.weatherIcon, WEATHER_ICON_SIZE_PX, WEATHER_ICON_SIZE_PX, true);
                    // The icon's top is 0.85 of its size above the text baseline: the middle, or
                    // half a text size below it when there is no date.
                    canvas.drawBitmap(scaledIcon, x,
                            height / 2f +
                                    (!dateThings ? textSize / 2f : 0) -
                                    WEATHER_ICON_SIZE_PX / 4f * 3.4f,
                            paint);
                    scaledIcon.recycle();
                }
            }
        }
        if (dateThings) {
            {
                // Only when no weather was drawn is a text piece created here, so weather and date
                // share one bitmap.
                if (textThing == null) {
                    textThing = Bitmap.createBitmap(
                            Math.round(width), //width
                            height,
                            Bitmap.Config.ARGB_8888);

                    if (args.side == BarSide.LEFT) {
                        ret.right = textThing;
                    } else {
                        ret.left = textThing;
                    }
                }

                float textSize;
                int x = args.side == BarSide.LEFT ? textThing.getWidth() - DATE_MARGIN_PX : DATE_MARGIN_PX;
                String text = args.date;
                // A date with one line, or any date shown together with weather, is drawn as a
                // single line; otherwise lines[0] is drawn large and lines[1] small below it, and
                // any further lines are not drawn.
                String[] lines = text.split("\n");

                if (weatherThings || lines.length == 1) {
                    Paint paint = new Paint();
                    textSize = height / (weatherThings ? 3.5f : 2.5f);

                    for (int i = !args.dateShadowUse ? 1 : 0; i <= 1; i++) {
                        paint.reset();
                        Canvas canvas = new Canvas(textThing);

                        if (i == 0) {
                            paint.setMaskFilter(new BlurMaskFilter(SHADOW_SHORT_WIDTH_PX, BlurMaskFilter.Blur.OUTER));
                        }

                        paint.setTextAlign(args.side == BarSide.LEFT ? Paint.Align.RIGHT : Paint.Align.LEFT);
                        paint.setColor(i == 0 ? args.dateShadowColor : args.dateColor);
                        paint.setAntiAlias(true);
                        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                        paint.setTextSize(textSize);
                        Rect bounds = new Rect();
                        paint.getTextBounds(text, 0, text.length(), bounds);
                        // With weather the baseline is 4/3 of the text height below the middle,
                        // which puts the date under the weather; alone, adding half the text
                        // height centres it.
                        canvas.drawText(text, x, height / 2f + (bounds.height()) / (weatherThings ? (0.75f) : 2f), paint);
                    }
                } else {
                    Paint paint = new Paint();
                    for (int i = !args.dateShadowUse ? 1 : 0; i <= 1; i++) {
                        paint.reset();
                        Canvas canvas = new Canvas(textThing);
                        if (i == 0) {
                            paint.setMaskFilter(new BlurMaskFilter(SHADOW_SHORT_WIDTH_PX, BlurMaskFilter.Blur.OUTER));
                        }
                        paint.setTextAlign(args.side == BarSide.LEFT ? Paint.Align.RIGHT : Paint.Align.LEFT);
                        paint.setColor(i == 0 ? args.dateShadowColor : args.dateColor);
                        paint.setAntiAlias(true);
                        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                        paint.setTextSize(height / 1.6f);
                        Rect boundsTime = new Rect();
                        // At height 60 the first line is drawn at 37.5 px, just below the middle,
                        // and the second at about 14.6 px in the thin face, with its baseline a
                        // third of the first line's height below the middle plus its own height.
                        String timeText = lines[0];
                        paint.getTextBounds(timeText, 0, timeText.length(), boundsTime);
                        canvas.drawText(timeText, x, height / 2f + (boundsTime.height()) / 15f, paint);
                        paint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                        paint.setTextSize(height / 4.1f);
                        Rect boundsDate = new Rect();
                        String dateText = lines[1];
                        paint.getTextBounds(dateText, 0, dateText.length(), boundsDate);
                        canvas.drawText(dateText, x, height / 2f + (boundsTime.height()) / (3f) + boundsDate.height(), paint);
                    }
                }

            }
        }

        return ret;
    }

    /**
     * Composites the pieces onto a new full-size bitmap, since drawRectParts leaves rect unset for
     * this type. Left is drawn first and right last, so whichever piece holds the full-width text
     * is drawn on top of the pill. Both pieces are recycled.
     */
    public static Bitmap drawRect(int width, int height, BackOutShadSidedBitmap args) {
        Bitmaps3 bitmaps3 = drawRectParts(width, height, args, true);

        bitmaps3.rect = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmaps3.rect);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (bitmaps3.left != null) {
            canvas.drawBitmap(bitmaps3.left, 0, (height - bitmaps3.left.getHeight()) / 2, paint);
            bitmaps3.left.recycle();
        }

        if (bitmaps3.right != null) {
            canvas.drawBitmap(bitmaps3.right, width - bitmaps3.right.getWidth(), (height - bitmaps3.right.getHeight()) / 2, paint);
            bitmaps3.right.recycle();
        }

        return bitmaps3.rect;
    }

    /**
     * Splits the bar into two end caps and a middle slice. Each piece draws the same long body
     * shape, offset so that only its own part falls on its canvas: the left cap draws a body twice
     * its width, so its right end lies off the canvas; the right cap shifts that body left by its
     * width; the middle shifts the full bar left by the cap width. When the caps leave no room in
     * the middle, rect is null.
     */
    public static Bitmaps3 drawRectParts(int width, int height, BackOutShadBitmapsElement args, boolean debug) {
        Bitmaps3 ret = new Bitmaps3();

        // Caps are square, or 1.5 times the height when the left icon is wide, plus 7 px; left is
        // the width without those 7 px, where the element fill ends and the 7-step shading starts.
        // Example: height 60 gives caps 67 wide with left 60, or 97 and 90 when wide.
        int bitmapsWidth = Math.round(!args.leftIconIsWide ? height : height * 1.5f);
        bitmapsWidth += 7;
        int left = bitmapsWidth - 7;
        boolean isCircle = args.elementType == ElementType.CIRCLE;
        int corners = isCircle ? height / 2 : 0;
        int shadow = args.shadowUse ? SHADOW_WIDTH_PX : 0;
        int middleWidth = width - 2 * bitmapsWidth;

        ret.left = Bitmap.createBitmap(
                bitmapsWidth,
                height,
                Bitmap.Config.ARGB_8888);
        ret.rect = middleWidth > 0 ? Bitmap.createBitmap(
                middleWidth,
                height,
                Bitmap.Config.ARGB_8888) : null;
        ret.right = Bitmap.createBitmap(
                bitmapsWidth,
                height,
                Bitmap.Config.ARGB_8888);

        if (ret.rect != null) {
            drawRectInner(ret.rect, shadow - bitmapsWidth, shadow, width - 2 * shadow, height - 2 * shadow, corners, args);

            if (args.shadowUse) {
                Canvas canvas = new Canvas(ret.rect);

                Path path = new Path();
                RectF rect = new RectF(-5, -5, canvas.getWidth() + 5, canvas.getHeight() + 5);
                path.addRect(rect, Path.Direction.CW);

                // The shadow rectangle is pushed 5 px past each vertical edge when that side has
                // an icon, debug is set or the element is a circle; the vertical sides of the
                // blurred stroke then fall outside the slice, leaving only the top and bottom
                // lines.
                rect = new RectF(
                        -(args.left != null || debug || isCircle ? 5 : 0), 0,
                        canvas.getWidth() + (args.right != null || debug || isCircle ? 5 : 0), canvas.getHeight());

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(args.shadowColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setMaskFilter(new BlurMaskFilter(SHADOW_BLUR_RADIUS_PX, BlurMaskFilter.Blur.OUTER));

                canvas.drawRect(rect, paint);
            }
        }
        {
            Bitmap s;

            {
                s = ret.left;

                drawRectInner(s, shadow, shadow, 2 * bitmapsWidth - 2 * shadow, height - 2 * shadow,
                        corners, args);

                // With the background on, the part of the cap left of left is painted again as a
                // separate rectangle built from args.elementColor, so the element area stands out
                // from the bar.
                if (args.backgroundUse) {
                    BackOut backOut = new BackOut(
                            args.backgroundUse,
                            args.elementColor,
                            false,
                            0,
                            0
                    );
                    drawRectInner(s, shadow, shadow, left - 2 * shadow, height - 2 * shadow, corners, backOut);

                    if (args.elementShadowUse) {
                        int start = !isCircle ? Defaults.SHADOW_SQUARE_COLOR : Defaults.SHADOW_CIRCLE_COLOR;
                        int end = args.backgroundColor;
                        ArgbEvaluator argbEvaluator = new ArgbEvaluator();

                        if (!isCircle) {
                            Canvas canvas = new Canvas(s);

                            Paint paint = new Paint();

                            paint.setStyle(Paint.Style.STROKE);
                            paint.setAntiAlias(true);

                            // Seven one-pixel columns just right of the element fade from the
                            // shadow color toward the background color at ratios 0 to 0.75 in
                            // steps of 0.125, so the last column never reaches the end color.
                            for (int i = 0; i < 7; i++) {
                                float ratio = i * 0.125f;
                                int color = (int) argbEvaluator.evaluate(ratio, start, end);
                                paint.setColor(color);

                                canvas.drawLine(i + 1 + left, shadow, i + 1 + left, height - shadow, paint);
                            }
                        } else {
                            // draw gradient frame border
                            BackOut borderBackout = new BackOut(
                                    false,
                                    0x00000000,
                                    true,
                                    0,
                                    0
                            );
                            // Seven outlined squares, each the bar's height and rounded into
                            // circles by the corner radius, are drawn one pixel apart, from the
                            // offset of 7 down to 1. The one nearest the element, in the start
                            // color, is drawn last and lies on top.
                            for (int i = 7 - 1; i >= 0; i--) {
                                float ratio = i * 0.125f;
                                int frameColor = (Integer) argbEvaluator.evaluate(ratio, start, end);
                                borderBackout.outlineColor = frameColor;

                                int xl = left - height + i + 1;
                                int xr = xl + height;
                                int w = xr - xl;

                                // The clip covers everything left of each circle's vertical centre
                                // line, so only the right half of each ring is drawn, and the
                                // rings form the shaded arc beside the element.
                                int cropRegionWidth = height / 2 + xl;

                                // clip region; everything inside it is left unmodified
                                Path path = new Path();
                                path.addRect(new RectF(
                                                0, 0,
                                                cropRegionWidth, height),
                                        Path.Direction.CW);

                                drawRectInner(s, xl, 0, w, height,
                                        corners, borderBackout, path);
                            }
                        }
                    }

                }
            }

            if (args.left != null) {
                int drawableLeftWidth = args.left.getWidth();
                int drawableLeftHeight = args.left.getHeight();

                // Same icon placement as the other parts builder: scaled to leftHeight, centred
                // vertically, and offset from the left by the vertical margin plus leftMargin.
                int marginTop = (ret.left.getHeight() - args.leftHeight) / 2;
                int marginLeft = marginTop + args.leftMargin;
                float scale = (float) args.leftHeight / drawableLeftHeight;

                Canvas canvas = new Canvas(ret.left);

                Rect bounds = new Rect(
                        marginLeft,
                        marginTop,
                        marginLeft + Math.round(drawableLeftWidth * scale),
                        marginTop + Math.round(drawableLeftHeight * scale)
                );

                Paint paint = new Paint();
                paint.setAntiAlias(true);

                Bitmap scaledIcon = Bitmap.createScaledBitmap(args.left, bounds.width(), bounds.height(), true);

                canvas.drawBitmap(scaledIcon, bounds.left, bounds.top, paint);
                scaledIcon.recycle();
            }

            if (args.shadowUse) {
                Canvas canvas = new Canvas(ret.left);

                Path path = new Path();
                RectF rect = new RectF(-5, -5, canvas.getWidth() + 5, canvas.getHeight() + 5);
                path.addRect(rect, Path.Direction.CW);

                // The shadow shape is twice the cap width, so only its left end and the top and
                // bottom lines fall on the left cap.
                rect = new RectF(
                        0, 0,
                        canvas.getWidth() * 2, canvas.getHeight());

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(args.shadowColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setMaskFilter(new BlurMaskFilter(SHADOW_BLUR_RADIUS_PX, BlurMaskFilter.Blur.OUTER));

                if (!isCircle)
                    canvas.drawRect(rect, paint);
                else
                    canvas.drawRoundRect(rect, corners, corners, paint);
            }

            {
                s = ret.right;

                drawRectInner(s, shadow - bitmapsWidth, shadow, 2 * bitmapsWidth - 2 * shadow, height - 2 * shadow,
                        corners, args);
            }

            if (args.right != null) {
                int drawableRightWidth = args.right.getWidth();
                int drawableRightHeight = args.right.getHeight();

                // The right icon is sized like the left one and bottom-aligned to the vertical
                // margin. The x used below mirrors bounds.left from the right edge. Example: a 67
                // px cap with a margin of 15 and a 30 px icon puts the icon at x 22.
                int marginLeft = (height - args.rightHeight) / 2;
                int marginBottom = height - marginLeft;
                float scale = (float) args.rightHeight / drawableRightHeight;

                Rect bounds = new Rect(
                        marginLeft,
                        marginBottom - Math.round(drawableRightHeight * scale),
                        marginLeft + Math.round(drawableRightWidth * scale),
                        marginBottom
                );

                Canvas canvas = new Canvas(ret.right);

                Paint paint = new Paint();
                paint.setAntiAlias(true);

                Bitmap scaledIcon = Bitmap.createScaledBitmap(args.right, bounds.width(), bounds.height(), true);
                canvas.drawBitmap(scaledIcon, ret.right.getWidth() - bounds.left - bounds.width(), bounds.top, paint);
                scaledIcon.recycle();
            }

            if (args.shadowUse) {
                Canvas canvas = new Canvas(ret.right);

                Path path = new Path();
                RectF rect = new RectF(-5, -5, canvas.getWidth() + 5, canvas.getHeight() + 5);
                path.addRect(rect, Path.Direction.CW);

                // This shadow runs from one cap width off the left edge to shadow pixels short of
                // the right edge, so only the right end shows.
                rect = new RectF(
                        -canvas.getWidth(), 0,
                        canvas.getWidth() - shadow, canvas.getHeight());

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(args.shadowColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setMaskFilter(new BlurMaskFilter(SHADOW_BLUR_RADIUS_PX, BlurMaskFilter.Blur.OUTER));

                if (!isCircle)
                    canvas.drawRect(rect, paint);
                else
                    canvas.drawRoundRect(rect, corners, corners, paint);
            }
        }

        return ret;
    }

    /**
     * Composites the pieces onto a new full-size bitmap: the middle, if any, starts at the left
     * cap's width, the left cap at x 0 and the right cap flush with the right edge, so the three
     * pieces touch without overlapping. The caps are always created by drawRectParts, so they are
     * used without a null check. Each piece is recycled once drawn.
     */
    public static Bitmap drawRect(int width, int height, BackOutShadBitmapsElement args) {
        Bitmaps3 bitmaps3 = drawRectParts(width, height, args, true);

        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (bitmaps3.rect != null) {
            canvas.drawBitmap(bitmaps3.rect, bitmaps3.left.getWidth(), (height - bitmaps3.rect.getHeight()) / 2, paint);
            bitmaps3.rect.recycle();
        }

        canvas.drawBitmap(bitmaps3.left, 0, (height - bitmaps3.left.getHeight()) / 2, paint);
        bitmaps3.left.recycle();

        canvas.drawBitmap(bitmaps3.right, width - bitmaps3.right.getWidth(), (height - bitmaps3.right.getHeight()) / 2, paint);
        bitmaps3.right.recycle();

        return bitmap;
    }

    public static Bitmap drawRect(int width, int height, BackOutShadBitmapsText backOutShadBitmapsText) {
        Bitmap bm = BarPainter.drawRect(width, height, (BackOutShadBitmaps) backOutShadBitmapsText);

        // A text color of 0 means no text is drawn at all.
        if (backOutShadBitmapsText.textColor != 0) {
            // Integer arithmetic throughout: height 60 gives a text size of 20 and a baseline at
            // 30 + 6 = 36.
            int textSize = height / 3;

            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(backOutShadBitmapsText.textColor);
            paint.setTextSize(textSize);
            int textMarginLeft = TEXT_PADDING_PX;
            if (backOutShadBitmapsText.left != null) {
                int drawableLeftWidth = backOutShadBitmapsText.left.getWidth();
                int drawableLeftHeight = backOutShadBitmapsText.left.getHeight();
                float scale = (float) backOutShadBitmapsText.leftHeight / drawableLeftHeight;
                // When a left icon exists, the text starts at that icon's right edge, computed
                // with the same formula drawRectParts uses, plus half the padding.
                textMarginLeft = (height - backOutShadBitmapsText.leftHeight) / 2 +
                        backOutShadBitmapsText.leftMargin + Math.round(drawableLeftWidth * scale) + TEXT_PADDING_PX / 2;
            }
            canvas.drawText(backOutShadBitmapsText.text,
                    textMarginLeft, height / 2 + textSize / 3, paint);
        }

        return bm;
    }

    /**
     * Draws a plain background without a shadow, then lays the bitmaps out row by row in a grid
     * with columns cells per row. Each icon is drawn unscaled, centred horizontally at the top of
     * its cell, with its label centred below. Cells past the last bitmap stay empty but still get
     * grid lines.
     */
    public static Bitmap drawRect(int width, int height, BackOutShadBitmapsGrid backOutShadBitmapsGrid) {
        Bitmap bm = BarPainter.drawRect(width, height, (BackOut) backOutShadBitmapsGrid);

        int rowBitmaps = backOutShadBitmapsGrid.columns;
        // Rows are the count rounded up: 7 bitmaps in 3 columns give 6 / 3 + 1 = 3 rows. An empty
        // list still gives one row, because -1 / 3 truncates to 0. A column count of 0 makes the
        // integer division throw.
        int rows = ((backOutShadBitmapsGrid.bitmaps.size() - 1) / rowBitmaps) + 1;

        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Paint gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(backOutShadBitmapsGrid.gridColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(backOutShadBitmapsGrid.gridWidth);

        float widthPerColumn = (float) width / rowBitmaps;
        float heightPerRow = (float) height / rows;

        for (int iY = 0, i = 0; iY < rows; iY++) {
            // iX is advanced while building the cell bounds
            for (int iX = 0; iX < rowBitmaps; ) {

                // The pre-increment of iX inside the right edge is what advances the inner loop;
                // cell edges are rounded from float sizes, so neighbouring cells share an edge and
                // the grid fills the whole width without gaps.
                Rect bounds = new Rect(
                        Math.round(iX * widthPerColumn),
                        Math.round(iY * heightPerRow),
                        Math.round(++iX * widthPerColumn),
                        Math.round((iY + 1) * heightPerRow)
                );
                if (backOutShadBitmapsGrid.bitmaps.size() > i) {
                    Bitmap iconBitmap = backOutShadBitmapsGrid.bitmaps.get(i);

                    if (iconBitmap != null) {
                        canvas.drawBitmap(iconBitmap, bounds.centerX() - iconBitmap.getWidth() / 2, bounds.top, paint);

                        String label = backOutShadBitmapsGrid.labels.size() > i ? backOutShadBitmapsGrid.labels.get(i) : null;
                        if (!TextUtils.isEmpty(label)) {
                            Paint textPaint = new Paint();
                            textPaint.setAntiAlias(true);
                            textPaint.setColor(backOutShadBitmapsGrid.labelColor);
                            // The label fills the space under the icon. Example: a 100 px cell
                            // with a 60 px icon gives a text size of 25 and a baseline 20 px above
                            // the cell bottom.
                            textPaint.setTextSize((bounds.height() - iconBitmap.getHeight()) / 1.6f);
                            textPaint.setTextAlign(Paint.Align.CENTER);
                            canvas.drawText(label, bounds.centerX(),
                                    bounds.bottom - (bounds.height() - iconBitmap.getHeight()) / 2, textPaint);
                        }
                    }
                }

                i++;

                // Grid lines are drawn after the cell's contents, so they lie on top of the icons;
                // a grid color of 0 turns them off.
                if (backOutShadBitmapsGrid.gridColor != 0) {
                    canvas.drawRect(bounds, gridPaint);
                }
            }
        }

        return bm;
    }
}
