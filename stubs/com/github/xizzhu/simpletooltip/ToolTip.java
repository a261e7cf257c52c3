// Stand-in for com.github.xizzhu.simpletooltip.ToolTip of the simple tooltip library (no registry
// serves it). Written from the app's call sites only: the no-argument Builder with withText(int),
// withBackgroundColor, withTextColor, withTextSize (px), withPadding (px), withCornerRadius (px) and
// build(). A ToolTip only describes the bubble; ToolTipView shows it.
package com.github.xizzhu.simpletooltip;

import android.graphics.Color;

/** What a tooltip bubble shows and how it looks. Values in px; unset values get defaults. */
public final class ToolTip {

    static final int UNSET = -1;

    final int textResId;
    final int backgroundColor;
    final int textColor;
    /** Text size in px, or 0 for the default. */
    final float textSize;
    /** Padding in px, or null for the default. */
    final int[] padding;
    /** Corner radius in px, or a negative value for the default. */
    final float cornerRadius;

    private ToolTip(Builder b) {
        textResId = b.mTextResId;
        backgroundColor = b.mBackgroundColor;
        textColor = b.mTextColor;
        textSize = b.mTextSize;
        padding = b.mPadding;
        cornerRadius = b.mCornerRadius;
    }

    /** Builds a {@link ToolTip}; every {@code with…} returns the builder. */
    public static final class Builder {
        private int mTextResId;
        private int mBackgroundColor = 0xE6212121;
        private int mTextColor = Color.WHITE;
        private float mTextSize;
        private int[] mPadding;
        private float mCornerRadius = UNSET;

        public Builder() {
        }

        /** The text, as a string resource; resolved with the anchor's Context when shown. */
        public Builder withText(int stringResId) {
            mTextResId = stringResId;
            return this;
        }

        /** ARGB colour of the bubble (and its arrow). */
        public Builder withBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        /** ARGB colour of the text. */
        public Builder withTextColor(int color) {
            mTextColor = color;
            return this;
        }

        /** Text size in px. */
        public Builder withTextSize(float textSizePx) {
            mTextSize = textSizePx;
            return this;
        }

        /** Space between the bubble's edge and the text, in px. */
        public Builder withPadding(int left, int top, int right, int bottom) {
            mPadding = new int[]{left, top, right, bottom};
            return this;
        }

        /** Corner radius of the bubble in px. */
        public Builder withCornerRadius(float radiusPx) {
            mCornerRadius = radiusPx;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
