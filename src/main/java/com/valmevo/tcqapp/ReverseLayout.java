/*
 * A FrameLayout whose setReverse mirrors all its children left to right by setting the horizontal
 * scale to -1, and restores them with 1.
 */
package com.valmevo.tcqapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 可左右镜像显示内容的布局，用于提词器的反光玻璃
 */
public class ReverseLayout extends FrameLayout {

    public ReverseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReverse(boolean reverse) {
        setScaleX(reverse ? -1f : 1f);
    }
}
