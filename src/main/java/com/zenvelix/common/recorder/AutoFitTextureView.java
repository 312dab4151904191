/*
 * A TextureView that measures itself to a set width-to-height ratio and fills the space it is
 * given when no ratio is set.
 */
package com.zenvelix.common.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {
    /**
     * Both stay zero until setAspectRatio is called, and a zero in either turns ratio scaling off.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(final Context context) {
        this(context, null);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 寬高比例縮放
     * @param width  寬
     * @param height 高
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        // Triggers a new measure pass so onMeasure applies the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 以 mRatioWidth、mRatioHeight 縮放來修正
        // 內容的 widthMeasureSpec、heightMeasureSpec
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Keeps the full height when the width falls short of it at the ratio, else keeps the
            // full width, with integer division truncating. Example: ratio 4:3 in 1080x1920 gives
            // 1080 < 2560, so 2560x1920; in 1920x1080 it gives 1920x1440.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            } else {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            }
        }
    }
}
