/*
 * Watches touches passing through a container and reports quick horizontal flings as swipes.
 * When a swipe fires, the children get a cancel instead of the lift, so no row is clicked.
 */
package com.talrolio.studio;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public interface Listener { void onSwipe(int direction); }
    private Listener listener;
    private float downX, downY;
    private long downTime;
    public SwipeLayout(Context context) { super(context); }
    public void setListener(Listener value) { listener = value; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX(); downY = ev.getY(); downTime = System.currentTimeMillis();
                break;
            // Only a lift can be a swipe; a cancelled gesture is none.
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                // Clamped to 1 ms so a down and up in the same millisecond cannot divide by zero.
                long elapsed = Math.max(1, System.currentTimeMillis() - downTime);
                float velocity = Math.abs(dx) / elapsed;
                // Needs over 56 dp of travel, horizontal travel above 1.5 times vertical, and
                // speed above 0.15 px per ms. At density 2, dx of -200 px and dy of 50 px over 400
                // ms passes all three (200 > 112, 200 > 75, 0.5 > 0.15) and reports -1.
                if (Math.abs(dx) > dp(56) && Math.abs(dx) > Math.abs(dy) * 1.5f && velocity > 0.15f && listener != null) {
                    listener.onSwipe(dx < 0 ? -1 : 1);
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        // Every event still reaches super; after a swipe, the lift arrives as a cancel.
        return super.dispatchTouchEvent(ev);
    }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
