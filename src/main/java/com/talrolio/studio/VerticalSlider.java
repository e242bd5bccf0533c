/*
 * One equalizer band drawn as a vertical track from +12 dB at the top to -12 dB at the bottom, with
 * the span from 0 dB to the thumb filled in the accent and the value written above. Dragging sets
 * the value in whole dB and reports each change to the listener with the band's index.
 */
package com.talrolio.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class VerticalSlider extends View {
    public interface Listener { void onChanged(int index, int db); }

    private static final int MAX_DB = 12;
    private int index, db;
    private int accent = Theme.ACCENT, track = Theme.LINE, label = Theme.SUB;
    private Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalSlider(Context c) { super(c); }

    public void setIndex(int i) { index = i; }
    public void setDb(int value) { db = Math.max(-MAX_DB, Math.min(MAX_DB, value)); invalidate(); }
    public void setPalette(int accent, int track, int label) { this.accent = accent; this.track = track; this.label = label; invalidate(); }
    public void setListener(Listener l) { listener = l; }

    private float top() { return Ui.dp(getContext(), 20); }
    private float bottom() { return getHeight() - Ui.dp(getContext(), 18); }
    private float yOf(int value) { return top() + (bottom() - top()) * (MAX_DB - value) / (2f * MAX_DB); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_MOVE) return a == MotionEvent.ACTION_UP;
        getParent().requestDisallowInterceptTouchEvent(true);
        float span = Math.max(1f, bottom() - top());
        int value = Math.round(MAX_DB - (e.getY() - top()) / span * 2 * MAX_DB);
        value = Math.max(-MAX_DB, Math.min(MAX_DB, value));
        if (value != db) {
            db = value;
            invalidate();
            if (listener != null) listener.onChanged(index, db);
        }
        return true;
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float cx = getWidth() / 2f, stroke = Ui.dp(getContext(), 3);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(track);
        c.drawLine(cx, top(), cx, bottom(), paint);
        paint.setColor(accent);
        c.drawLine(cx, yOf(0), cx, yOf(db), paint);
        c.drawCircle(cx, yOf(db), stroke * 2.2f, paint);
        paint.setColor(label);
        paint.setTextSize(Ui.dp(getContext(), 10));
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText((db > 0 ? "+" : "") + db, cx, Ui.dp(getContext(), 11), paint);
    }
}
