/*
 * A FrameLayout that passes every touch event heading for its children to an optional proxy
 * listener, as a side channel. The listener only watches: the children still receive each event,
 * and the frame never takes over the gesture.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public final class CuriousFrame extends FrameLayout {
    /**
     * Set through setProxyListener; while null, onInterceptTouchEvent does nothing with the
     * events.
     */
    View.OnTouchListener proxyListener;

    public void setProxyListener(View.OnTouchListener listener) {
        proxyListener = listener;
    }

    public CuriousFrame(Context context) {
        super(context);
    }

    public CuriousFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CuriousFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(proxyListener != null)
        {
            // The listener's boolean result is ignored, so returning true from it cannot consume
            // the event.
            proxyListener.onTouch(this, ev);
        }
        // Returning false keeps the events flowing to the child views and never claims the gesture
        // for this frame.
        return false;
    }
}
