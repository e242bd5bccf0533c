/*
 * Draws three rounded bars in the theme accent whose heights follow phase-shifted sine waves of
 * wall-clock time, redrawing every animation frame while running is true.
 */
package com.talrolio.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Animated equalizer bars. */
public class BarsView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean running = true;

    public BarsView(Context c) {
        super(c);
        paint.setColor(Theme.ACCENT);
    }

    public void setRunning(boolean on) {
        running = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float gap = w * 0.16f;
        // Two gaps of 16 percent of the width plus three bars fill the width exactly; at width
        // 100, bars are 22.7 wide and start at 0, 38.7 and 77.3.
        float barW = (w - gap * 2) / 3f;
        double t = System.currentTimeMillis() / 320.0;
        for (int i = 0; i < 3; i++) {
            // Heights range from 35 to 100 percent of the view; each bar is offset 1.7 radians,
            // and time advances one radian per 320 ms.
            float amp = (float) (Math.abs(Math.sin(i * 1.7 + t)) * 0.65 + 0.35);
            float bh = h * amp;
            float x = i * (barW + gap);
            rect.set(x, h - bh, x + barW, h);
            canvas.drawRoundRect(rect, barW / 2, barW / 2, paint);
        }
        // Scheduling the next frame from onDraw is what drives the animation; after
        // setRunning(false), one last frame is drawn and the loop stops.
        if (running) postInvalidateOnAnimation();
    }
}
