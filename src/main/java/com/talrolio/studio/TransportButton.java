/*
 * Draws one transport glyph (previous, next, play or pause) as solid shapes, optionally on a
 * filled accent circle with a progress ring around it. The setters store state and invalidate, so
 * the next onDraw shows it; setKind also sets the content description.
 */
package com.talrolio.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class TransportButton extends View {
    /** 0 previous, 1 next, 2 play, 3 pause. */
    private int kind = 2;
    private int iconColour = 0xFFFFFFFF, accent = Theme.ACCENT, ringColour;
    private boolean primary;
    private float ring = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF oval = new RectF();

    public TransportButton(Context c) { super(c); setKind(2); }

    public void setKind(int k) {
        kind = k;
        setContentDescription(k == 0 ? "Previous" : k == 1 ? "Next" : k == 2 ? "Play" : "Pause");
        invalidate();
    }
    public void setIconColour(int c) { iconColour = c; invalidate(); }
    public void setPrimary(boolean p) { primary = p; invalidate(); }
    public void setAccent(int c) { accent = c; invalidate(); }
    /** Progress ring around the button, fraction 0..1 of the circle. */
    public void setRing(float fraction, int colour) { ring = fraction; ringColour = colour; invalidate(); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
        float r = Math.min(w, h) / 2f;
        paint.setStyle(Paint.Style.FILL);
        if (primary) {
            paint.setColor(accent);
            c.drawCircle(cx, cy, r * 0.9f, paint);
        }
        if (ring >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.06f);
            paint.setColor(ringColour);
            oval.set(cx - r * 0.97f, cy - r * 0.97f, cx + r * 0.97f, cy + r * 0.97f);
            c.drawArc(oval, -90, 360 * ring, false, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // The glyph fills about a third of the button when it sits on a circle, more without one.
        float s = r * (primary ? 0.36f : 0.6f);
        paint.setColor(iconColour);
        path.reset();
        if (kind == 3) {
            c.drawRect(cx - s * 0.75f, cy - s, cx - s * 0.2f, cy + s, paint);
            c.drawRect(cx + s * 0.2f, cy - s, cx + s * 0.75f, cy + s, paint);
            return;
        }
        if (kind == 2) {
            triangle(cx - s * 0.7f, cy, s * 1.8f, s, 1);
        } else {
            int dir = kind == 1 ? 1 : -1;
            triangle(cx - dir * s * 0.8f, cy, s * 1.4f, s, dir);
            c.drawRect(Math.min(cx + dir * s * 0.65f, cx + dir * s * 0.95f), cy - s,
                    Math.max(cx + dir * s * 0.65f, cx + dir * s * 0.95f), cy + s, paint);
        }
        c.drawPath(path, paint);
    }

    /** A triangle with its flat side at x, pointing dir (1 right, -1 left). */
    private void triangle(float x, float cy, float length, float half, int dir) {
        path.moveTo(x, cy - half);
        path.lineTo(x + dir * length, cy);
        path.lineTo(x, cy + half);
        path.close();
    }
}
