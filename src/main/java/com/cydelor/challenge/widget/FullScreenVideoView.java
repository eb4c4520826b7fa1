/*
 * A VideoView that fills the size its parent offers and ignores the video's aspect ratio;
 * measurement is the only behaviour changed.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {
    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //忽略视频宽高比，铺满父布局给出的尺寸
        int width = getDefaultSize(0, widthMeasureSpec);
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST specs, and 0 for
        // UNSPECIFIED.
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
