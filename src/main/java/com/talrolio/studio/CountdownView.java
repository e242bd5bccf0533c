/*
 * Draws a circular dial with MIN and SEC captions and a large time string, taking that string from
 * the hidden TextView time, which other code writes to. Each change of that text redraws the dial.
 */
package com.talrolio.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/** Dial showing remaining time with small MIN / SEC labels. */
public class CountdownView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextView time; // reused to receive the m:ss string

    public CountdownView(Context c) {
        super(c);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dp(c, 1.5f));
        ring.setColor(0xFF9C9CA4);
        small.setColor(0xFF9C9CA4);
        small.setTextSize(Ui.dp(c, 11f));
        small.setTextAlign(Paint.Align.CENTER);
        big.setColor(0xFF161619);
        big.setTextSize(Ui.dp(c, 46f));
        big.setTextAlign(Paint.Align.CENTER);
        big.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        time = new TextView(c); // hidden holder for the displayed text
        time.setText("61:00");
        time.setVisibility(GONE);
        time.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { invalidate(); }
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // The radius fits the shorter side less 2 dp, so the 1.5 dp ring stroke is not clipped at
        // the view edge.
        float r = Math.min(w, h) / 2f - Ui.dp(getContext(), 2f);
        canvas.drawCircle(cx, cy, r, ring);
        // The captions' baselines sit 28 percent of the radius either side of centre and 22
        // percent above it; the time's baseline sits 30 percent below centre.
        float off = r * 0.28f;
        canvas.drawText("MIN", cx - off, cy - r * 0.22f, small);
        canvas.drawText("SEC", cx + off, cy - r * 0.22f, small);
        String s = text();
        canvas.drawText(s, cx, cy + r * 0.30f, big);
    }

    private String text() {
        CharSequence c = time.getText();
        // A null text falls back to 0:00.
        return c == null ? "0:00" : c.toString();
    }
}
