/*
 * Draws one of three line-art icons, chosen by kind, centred in the view and scaled to its smaller
 * side. setKind and setColour store the value and invalidate so the next onDraw repaints; one
 * Paint and one Path are reused across draws.
 */
package com.talrolio.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Vector icons drawn on a canvas for the effects panel: surround, bass, voice. */
public class EffectIcon extends View {

    /**
     * Any kind other than SURROUND or BASS falls through to the voice outline.
     */
    public static final int SURROUND = 0, BASS = 1, VOICE = 2;
    private int kind = SURROUND, colour = 0xFF7FB2DE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public EffectIcon(Context c) { super(c); }

    public void setKind(int k) { kind = k; invalidate(); }
    public void setColour(int c) { colour = c; invalidate(); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // base is 78% of the half-size, leaving a margin; in a 48 by 48 view it is 24 × 0.78 =
        // 18.72, giving a stroke about 1.68 pixels wide.
        float base = Math.min(w, h) / 2f * 0.78f;
        paint.setColor(colour);
        paint.setStrokeWidth(base * 0.09f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        if (kind == SURROUND) {
            // three concentric circles (surround field)
            c.drawCircle(cx, cy, base * 0.35f, paint);
            c.drawCircle(cx, cy, base * 0.65f, paint);
            c.drawCircle(cx, cy, base, paint);
        } else if (kind == BASS) {
            // five filled, rounded bars of varying height
            paint.setStyle(Paint.Style.FILL);
            // Five bars and four gaps span 5 × 0.22 + 4 × 0.14 = 1.66 base, and startX subtracts
            // half of that so the group centres on cx; each bar is 1.5 base times its factor tall,
            // centred on cy.
            float barW = base * 0.22f, gap = base * 0.14f;
            float[] heights = {0.55f, 1.0f, 0.75f, 1.0f, 0.55f};
            float total = heights.length * barW + (heights.length - 1) * gap;
            float startX = cx - total / 2f;
            for (int i = 0; i < heights.length; i++) {
                float bh = base * 1.5f * heights[i];
                float x = startX + i * (barW + gap);
                RectF r = new RectF(x, cy - bh / 2f, x + barW, cy + bh / 2f);
                c.drawRoundRect(r, barW / 2f, barW / 2f, paint);
            }
        } else {
            // voice outline
            float side = base * 0.55f, top = cy - base * 1.05f;
            float right = cx + base * 0.6f, shoulder = cy - base * 0.1f;
            // The shared path must be cleared each draw, or earlier outlines would build up in it.
            path.reset();
            path.moveTo(cx - side, cy + base);
            path.lineTo(cx - side, shoulder);
            path.cubicTo(cx - side, top,
                         right,     top,
                         right,     shoulder);
            path.cubicTo(right,              cy + base * 0.45f,
                         cx + base * 0.1f,   cy + side,
                         cx + base * 0.05f,  cy + base);
            c.drawPath(path, paint);
        }
    }
}
