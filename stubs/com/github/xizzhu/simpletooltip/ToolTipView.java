// Stand-in for com.github.xizzhu.simpletooltip.ToolTipView of the simple tooltip library (no registry
// serves it). Written from the app's call sites only: new Builder(Context).withAnchor(View)
// .withToolTip(ToolTip).withGravity(int).build() and show(). The bubble (a TextView with a drawn
// rounded background and an arrow pointing at the anchor, built in code) is added to the activity's
// content view next to the anchor, follows the anchor if it moves, and removes itself when tapped,
// after a timeout, or when the anchor is hidden or detached. Being part of the activity's own view
// hierarchy, it goes away with the activity and cannot leak a window.
package com.github.xizzhu.simpletooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/** A tooltip bubble shown next to an anchor view. */
public final class ToolTipView {

    /** How long the bubble stays when not tapped. */
    private static final long SHOW_DURATION_MS = 8000L;
    private static final long FADE_MS = 200L;

    private static final int SIDE_TOP = 0;      // bubble above the anchor
    private static final int SIDE_BOTTOM = 1;   // bubble below the anchor
    private static final int SIDE_LEFT = 2;     // bubble left of the anchor
    private static final int SIDE_RIGHT = 3;    // bubble right of the anchor

    private final Context mContext;
    private final View mAnchor;
    private final ToolTip mToolTip;
    private final int mGravity;

    private ViewGroup mRoot;
    private TextView mBubble;
    private BubbleDrawable mBackground;
    private int mSide;
    private int mArrowSize;
    private int mMargin;
    private boolean mShown;
    private boolean mDismissed;

    private final int[] mAnchorLoc = new int[2];
    private final int[] mRootLoc = new int[2];

    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (!mAnchor.isAttachedToWindow() || !mAnchor.isShown()) {
                dismiss();
                return true;
            }
            updatePosition();
            return true;
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private ToolTipView(Builder b) {
        mContext = b.mContext;
        mAnchor = b.mAnchor;
        mToolTip = b.mToolTip;
        mGravity = b.mGravity;
    }

    /** Adds the bubble next to the anchor; once only. Waits for the anchor to be attached. */
    public void show() {
        if (mShown || mDismissed) return;
        if (!mAnchor.isAttachedToWindow()) {
            mAnchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    show();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            return;
        }
        mRoot = findRoot();
        if (mRoot == null) return;
        mShown = true;

        Context ctx = mRoot.getContext();
        mArrowSize = dp(8);
        mMargin = dp(4);
        mSide = resolveSide();

        mBubble = new TextView(ctx);
        mBubble.setText(mToolTip.textResId);
        mBubble.setTextColor(mToolTip.textColor);
        if (mToolTip.textSize > 0) {
            mBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, mToolTip.textSize);
        } else {
            mBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        int[] p = mToolTip.padding != null ? mToolTip.padding : new int[]{dp(8), dp(8), dp(8), dp(8)};
        int left = p[0], top = p[1], right = p[2], bottom = p[3];
        switch (mSide) {
            case SIDE_TOP: bottom += mArrowSize; break;
            case SIDE_BOTTOM: top += mArrowSize; break;
            case SIDE_LEFT: right += mArrowSize; break;
            default: left += mArrowSize; break;
        }
        mBubble.setPadding(left, top, right, bottom);

        float radius = mToolTip.cornerRadius >= 0 ? mToolTip.cornerRadius : dp(4);
        mBackground = new BubbleDrawable(mToolTip.backgroundColor, radius, mArrowSize, mSide);
        mBubble.setBackground(mBackground);
        // Above the other children of the content view; no shadow (the outline is not a rectangle).
        mBubble.setOutlineProvider(null);
        mBubble.setElevation(dp(8));

        int maxWidth = mRoot.getWidth() - 2 * mMargin;
        if (mSide == SIDE_LEFT || mSide == SIDE_RIGHT) maxWidth = Math.max(dp(48), maxWidth / 2);
        if (maxWidth > 0) mBubble.setMaxWidth(maxWidth);

        mBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Invisible until placed by the first pre-draw pass, then faded in.
        mBubble.setAlpha(0f);
        mRoot.addView(mBubble, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRoot.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
        mBubble.animate().alpha(1f).setDuration(FADE_MS);
        mBubble.postDelayed(mTimeout, SHOW_DURATION_MS);
    }

    /** Removes the bubble (fading it out); safe to call more than once. */
    private void dismiss() {
        if (mDismissed) return;
        mDismissed = true;
        if (mRoot == null || mBubble == null) return;
        final ViewGroup root = mRoot;
        final TextView bubble = mBubble;
        if (root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        }
        bubble.removeCallbacks(mTimeout);
        bubble.setOnClickListener(null);
        bubble.setClickable(false);
        if (bubble.isAttachedToWindow()) {
            bubble.animate().cancel();
            bubble.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    root.removeView(bubble);
                }
            });
        } else {
            root.removeView(bubble);
        }
    }

    private ViewGroup findRoot() {
        Activity activity = findActivity(mContext);
        View content = null;
        if (activity != null) {
            content = activity.findViewById(android.R.id.content);
        }
        if (content == null) {
            content = mAnchor.getRootView().findViewById(android.R.id.content);
        }
        if (content instanceof ViewGroup) return (ViewGroup) content;
        View rootView = mAnchor.getRootView();
        return rootView instanceof ViewGroup ? (ViewGroup) rootView : null;
    }

    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private int resolveSide() {
        int g = Gravity.getAbsoluteGravity(mGravity, mAnchor.getLayoutDirection());
        int vertical = g & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = g & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) return SIDE_TOP;
        if (vertical == Gravity.BOTTOM) return SIDE_BOTTOM;
        if (horizontal == Gravity.LEFT) return SIDE_LEFT;
        if (horizontal == Gravity.RIGHT) return SIDE_RIGHT;
        return SIDE_BOTTOM;
    }

    /** Places the bubble next to the anchor, inside the root, with the arrow at the anchor. */
    private void updatePosition() {
        int bw = mBubble.getWidth();
        int bh = mBubble.getHeight();
        if (bw == 0 || bh == 0) return;
        mAnchor.getLocationInWindow(mAnchorLoc);
        mRoot.getLocationInWindow(mRootLoc);
        int ax = mAnchorLoc[0] - mRootLoc[0];
        int ay = mAnchorLoc[1] - mRootLoc[1];
        int aw = mAnchor.getWidth();
        int ah = mAnchor.getHeight();
        int rw = mRoot.getWidth();
        int rh = mRoot.getHeight();

        int x;
        int y;
        int arrowAt;
        if (mSide == SIDE_TOP || mSide == SIDE_BOTTOM) {
            int cx = ax + aw / 2;
            x = clamp(cx - bw / 2, mMargin, rw - bw - mMargin);
            y = mSide == SIDE_BOTTOM ? ay + ah : ay - bh;
            arrowAt = cx - x;
        } else {
            int cy = ay + ah / 2;
            y = clamp(cy - bh / 2, mMargin, rh - bh - mMargin);
            x = mSide == SIDE_RIGHT ? ax + aw : ax - bw;
            arrowAt = cy - y;
        }
        if (mBubble.getX() != x) mBubble.setX(x);
        if (mBubble.getY() != y) mBubble.setY(y);
        mBackground.setArrowPosition(arrowAt);
    }

    private static int clamp(int v, int min, int max) {
        if (max < min) return min;
        return Math.max(min, Math.min(max, v));
    }

    private int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mAnchor.getResources().getDisplayMetrics()));
    }

    /** Builds a {@link ToolTipView}; every {@code with…} returns the builder. */
    public static final class Builder {
        private final Context mContext;
        private View mAnchor;
        private ToolTip mToolTip;
        private int mGravity = Gravity.BOTTOM;

        public Builder(Context context) {
            mContext = context;
        }

        /** The view the bubble points at. */
        public Builder withAnchor(View anchor) {
            mAnchor = anchor;
            return this;
        }

        public Builder withToolTip(ToolTip toolTip) {
            mToolTip = toolTip;
            return this;
        }

        /** Side of the anchor: Gravity.TOP, BOTTOM (default), LEFT/START or RIGHT/END. */
        public Builder withGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /** @throws IllegalStateException without an anchor or a tooltip */
        public ToolTipView build() {
            if (mAnchor == null) throw new IllegalStateException("No anchor view given");
            if (mToolTip == null) throw new IllegalStateException("No ToolTip given");
            return new ToolTipView(this);
        }
    }

    /** Rounded rectangle with an arrow on the side that faces the anchor. */
    private static final class BubbleDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mRadius;
        private final int mArrow;
        private final int mSide;
        private final RectF mRect = new RectF();
        private final Path mPath = new Path();
        private final int mColor;
        /** Arrow centre along the arrow's side, from the bubble's left or top edge; -1 = middle. */
        private int mArrowAt = -1;

        BubbleDrawable(int color, float radius, int arrow, int side) {
            mColor = color;
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
            mRadius = radius;
            mArrow = arrow;
            mSide = side;
        }

        void setArrowPosition(int at) {
            if (at != mArrowAt) {
                mArrowAt = at;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            mRect.set(b);
            switch (mSide) {
                case SIDE_TOP: mRect.bottom -= mArrow; break;
                case SIDE_BOTTOM: mRect.top += mArrow; break;
                case SIDE_LEFT: mRect.right -= mArrow; break;
                default: mRect.left += mArrow; break;
            }
            canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);

            boolean horizontalEdge = mSide == SIDE_TOP || mSide == SIDE_BOTTOM;
            float length = horizontalEdge ? mRect.width() : mRect.height();
            float lo = mRadius + mArrow;
            float hi = length - mRadius - mArrow;
            float at = mArrowAt < 0 ? length / 2f : mArrowAt;
            at = hi < lo ? length / 2f : Math.max(lo, Math.min(hi, at));

            mPath.reset();
            switch (mSide) {
                case SIDE_TOP: // arrow points down from the bottom edge
                    mPath.moveTo(mRect.left + at - mArrow, mRect.bottom);
                    mPath.lineTo(mRect.left + at, mRect.bottom + mArrow);
                    mPath.lineTo(mRect.left + at + mArrow, mRect.bottom);
                    break;
                case SIDE_BOTTOM: // arrow points up from the top edge
                    mPath.moveTo(mRect.left + at - mArrow, mRect.top);
                    mPath.lineTo(mRect.left + at, mRect.top - mArrow);
                    mPath.lineTo(mRect.left + at + mArrow, mRect.top);
                    break;
                case SIDE_LEFT: // arrow points right from the right edge
                    mPath.moveTo(mRect.right, mRect.top + at - mArrow);
                    mPath.lineTo(mRect.right + mArrow, mRect.top + at);
                    mPath.lineTo(mRect.right, mRect.top + at + mArrow);
                    break;
                default: // arrow points left from the left edge
                    mPath.moveTo(mRect.left, mRect.top + at - mArrow);
                    mPath.lineTo(mRect.left - mArrow, mRect.top + at);
                    mPath.lineTo(mRect.left, mRect.top + at + mArrow);
                    break;
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Scales the colour's own alpha.
            mPaint.setAlpha(Math.round((mColor >>> 24) * (Math.max(0, Math.min(255, alpha)) / 255f)));
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
