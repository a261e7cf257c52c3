// Stand-in for com.github.xizzhu.simpletooltip.ToolTip of the simple tooltip library (no registry
// serves it). Written from the app's call sites only: the no-argument Builder with withText(int),
// withBackgroundColor, withTextColor, withTextSize (px), withPadding (px), withCornerRadius (px) and
// build(). A ToolTip only describes the bubble; ToolTipView shows it.
package com.github.xizzhu.simpletooltip;

/** What a tooltip bubble shows and how it looks; sizes in px. */
public final class ToolTip {

    final int textResId;
    final int backgroundColor;
    final int textColor;
    final float textSize;
    final int[] padding;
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
        private int mBackgroundColor;
        private int mTextColor;
        private float mTextSize;
        private int[] mPadding = new int[4];
        private float mCornerRadius;

        public Builder withText(int stringResId) {
            mTextResId = stringResId;
            return this;
        }

        public Builder withBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public Builder withTextColor(int color) {
            mTextColor = color;
            return this;
        }

        public Builder withTextSize(float textSizePx) {
            mTextSize = textSizePx;
            return this;
        }

        public Builder withPadding(int left, int top, int right, int bottom) {
            mPadding = new int[]{left, top, right, bottom};
            return this;
        }

        public Builder withCornerRadius(float radiusPx) {
            mCornerRadius = radiusPx;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
