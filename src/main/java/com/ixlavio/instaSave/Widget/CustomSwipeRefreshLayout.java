/*
 * A SwipeRefreshLayout that stops intercepting a gesture once the finger has moved sideways past
 * the touch slop, so horizontally scrolling children keep the touch instead of the refresh pull
 * taking it.
 */
package com.ixlavio.instaSave.Widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private float downX;

    private int touchSlop;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The system touch slop in pixels, scaled for screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remembered so later MOVE events in the same gesture measure horizontal distance
                // from the touch-down point.
                downX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                // With a slop of 16px, a drag from x=100 to x=120 returns false here and leaves
                // the gesture to the child.
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    // Allow swipe to happen
                    return false;
                }
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

}
