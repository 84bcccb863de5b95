/*
 * Turns each vertical scroll change into an up or down callback for one listener, and stays silent
 * when no listener is set or the change is horizontal only.
 */
package com.android.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener which way its content scrolled.
 */
public class MyScrollView extends ScrollView {

    public interface OnMyScrollChangeListener {
        void onScrollUp();

        void onScrollDown();
    }

    private OnMyScrollChangeListener mListener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyScrollChangeListener(OnMyScrollChangeListener l) {
        mListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Equal old and new tops mean only the horizontal position moved, so no direction is
        // reported.
        if (mListener == null || t == oldt) return;
        if (t > oldt) mListener.onScrollDown();
        else mListener.onScrollUp();
    }
}
