/*
 * Measures each dimension on its own from the parent's spec, so the view takes the whole offered
 * size whatever the video's shape; the stored video size counts only when a spec is unspecified.
 */
package com.wg.obvaza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满屏幕的 VideoView，不按视频比例缩放
 */
public class FullScreenVideoView extends VideoView {
    /**
     * Stays 0 unless a setter runs, so an unspecified spec then measures to 0.
     */
    private int videoWidth;
    private int videoHeight;

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }
}
