/*
 * A VideoView whose size is set in code instead of by its parent.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class SlingVideoView extends VideoView {
    protected int videoWidth = 480;
    protected int videoHeight = 360;

    public SlingVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        this.videoHeight = height;
        this.videoWidth = width;
        getHolder().setFixedSize(width, height);
        this.requestLayout();
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        // Ignores the parent's measure specs and reports the stored size in pixels, 480 × 360
        // until setVideoSize changes it.
        setMeasuredDimension(videoWidth, videoHeight);
    }
}
