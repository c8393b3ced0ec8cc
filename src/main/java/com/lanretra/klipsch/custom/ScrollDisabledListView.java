/*
 * List view that, while scrolling is disabled (the default), keeps taps working but blocks
 * scrolling. It pins each move event's Y to where the touch went down and drops extra-finger down
 * and up events. setScrollable switches between this and normal ListView touch handling.
 */
package com.lanretra.klipsch.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollDisabledListView extends ListView {

    private boolean scrollEnabled = false;

    private float lastTouchY;

    public ScrollDisabledListView(Context context) {
        super(context);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;
        switch (ev.getActionMasked() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Stored on every down so later moves can be pinned to it.
                lastTouchY = ev.getY();
                result = super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                result = super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // While scrolling is disabled, extra-finger events are dropped but still reported
                // as handled, since result stays true.
                if (scrollEnabled) {
                    result = super.dispatchTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrollEnabled) {
                    // Only Y is pinned, so horizontal motion still reaches the list.
                    ev.setLocation(ev.getX(), lastTouchY);
                }
                result = super.dispatchTouchEvent(ev);
                break;
            default:
                result = super.dispatchTouchEvent(ev);
                break;
        }

        return result;
    }

    public void setScrollable(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}
