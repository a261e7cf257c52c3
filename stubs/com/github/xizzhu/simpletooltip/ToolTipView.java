// Stand-in for com.github.xizzhu.simpletooltip.ToolTipView of the simple tooltip library (no registry
// serves it). Written from the app's call sites only: new Builder(Context).withAnchor(View)
// .withToolTip(ToolTip).withGravity(Gravity.BOTTOM).build() and show(), and the private View field
// `container` that SearchActivity reaches by reflection. show() adds the container (an arrow over a
// rounded bubble holding the text) to the activity's content view below the anchor; a tap or a
// timeout removes it. The container's top padding keeps the bubble half the anchor's height clear of
// the anchor; the app's padding step takes that space away.
package com.github.xizzhu.simpletooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A tooltip bubble shown below an anchor view. */
public final class ToolTipView {

    /** How long the bubble stays when not tapped. */
    private static final long SHOW_DURATION_MS = 8000L;

    private final Context mContext;
    private final View mAnchor;
    private final ToolTip mToolTip;
    /** The arrow and the bubble, laid out below the anchor. */
    private LinearLayout container;

    private ToolTipView(Builder b) {
        mContext = b.mContext;
        mAnchor = b.mAnchor;
        mToolTip = b.mToolTip;
    }

    /** Adds the tooltip below the (laid out) anchor, in its activity's content view. */
    public void show() {
        final ViewGroup content = ((Activity) mContext).findViewById(android.R.id.content);
        int arrow = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics()));

        Path path = new Path();
        path.moveTo(0, arrow);
        path.lineTo(arrow, 0);
        path.lineTo(2 * arrow, arrow);
        path.close();
        ShapeDrawable arrowShape = new ShapeDrawable(new PathShape(path, 2 * arrow, arrow));
        arrowShape.getPaint().setColor(mToolTip.backgroundColor);
        View arrowView = new View(mContext);
        arrowView.setBackground(arrowShape);

        GradientDrawable bubbleShape = new GradientDrawable();
        bubbleShape.setColor(mToolTip.backgroundColor);
        bubbleShape.setCornerRadius(mToolTip.cornerRadius);
        TextView bubble = new TextView(mContext);
        bubble.setText(mToolTip.textResId);
        bubble.setTextColor(mToolTip.textColor);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, mToolTip.textSize);
        bubble.setPadding(mToolTip.padding[0], mToolTip.padding[1], mToolTip.padding[2], mToolTip.padding[3]);
        bubble.setBackground(bubbleShape);

        container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(arrowView, new LinearLayout.LayoutParams(2 * arrow, arrow));
        container.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(0, mAnchor.getHeight() / 2, 0, 0);

        int[] anchorAt = new int[2];
        int[] contentAt = new int[2];
        mAnchor.getLocationInWindow(anchorAt);
        content.getLocationInWindow(contentAt);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mAnchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = anchorAt[0] - contentAt[0];
        params.topMargin = anchorAt[1] - contentAt[1] + mAnchor.getHeight();

        final Runnable remove = new Runnable() {
            @Override
            public void run() {
                content.removeView(container);
            }
        };
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove.run();
            }
        });
        content.addView(container, params);
        container.postDelayed(remove, SHOW_DURATION_MS);
    }

    /** Builds a {@link ToolTipView}; every {@code with…} returns the builder. */
    public static final class Builder {
        private final Context mContext;
        private View mAnchor;
        private ToolTip mToolTip;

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

        /** The side of the anchor; the app asks for Gravity.BOTTOM, the only side shown. */
        public Builder withGravity(int gravity) {
            return this;
        }

        public ToolTipView build() {
            return new ToolTipView(this);
        }
    }
}
