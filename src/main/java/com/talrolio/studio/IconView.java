/*
 * Paints one of twenty line icons, picked by an int kind, straight onto the canvas in onDraw, with
 * every coordinate scaled from the smaller view side. setKind, setColour and setFilled only store
 * state and call invalidate, so the next onDraw uses the new values; setKind also sets the content
 * description. Every case shares one Paint and one Path with the helpers heartPath and arrow. So
 * each drawing sets the paint style it needs and resets the path before building on it.
 */
package com.talrolio.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Line-drawn icons, painted with android.graphics.
 */
public class IconView extends View {

    /**
     * Kind codes for setKind; a value outside 0..19 draws nothing in onDraw and gets the label
     * "Button".
     */
    public static final int SEARCH = 0, MORE = 1, SORT = 2, QUEUE = 3;
    public static final int HEART = 4, SHUFFLE = 5, REPEAT = 6, BACK = 7;
    public static final int CLOSE = 8, PLUS = 9, TRASH = 10, SHARE = 11;
    public static final int NOTE = 12, DOWN = 13, CHECK = 14, CHEVRON = 15;
    public static final int HOME = 16, GEAR = 17, LIBRARY = 18, EQ = 19;

    /**
     * The content description stays unset until setKind is called, even though SEARCH is drawn by
     * default.
     */
    private int kind = SEARCH;
    private int colour = Theme.TEXT;
    private boolean filled = false;
    /**
     * Colour, stroke width and style are set again at the start of every onDraw, so nothing from
     * one draw carries over to the next.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared scratch path; heartPath and arrow overwrite it, so a case must finish drawing its own
     * path before calling arrow.
     */
    private final Path path = new Path();

    /**
     * Round caps and joins keep line ends and chevron corners soft at every stroke width.
     */
    public IconView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setKind(int kind) {
        this.kind = kind;
        // Screen readers announce the label; drawing does not depend on it.
        setContentDescription(label(kind));
        invalidate();
    }

    private String label(int kind) {
        switch (kind) {
            case SEARCH: return "Search";
            case MORE: return "More options";
            case SORT: return "Sort";
            case QUEUE: return "Play queue";
            case HEART: return "Favourite";
            case SHUFFLE: return "Shuffle";
            case REPEAT: return "Repeat";
            case BACK: return "Back";
            case CLOSE: return "Close";
            case PLUS: return "Add";
            case TRASH: return "Delete";
            case SHARE: return "Share";
            case NOTE: return "Music";
            case DOWN: return "Collapse";
            case CHECK: return "Selected";
            case CHEVRON: return "Open";
            case HOME: return "Home";
            case GEAR: return "Settings";
            case LIBRARY: return "Library";
            case EQ: return "Equalizer";
            default: return "Button";
        }
    }

    public void setColour(int c) { colour = c; invalidate(); }

    /**
     * Only HEART is drawn with this style, because every other case sets its style explicitly.
     */
    public void setFilled(boolean f) { filled = f; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // Half the smaller side times 0.62, so a 48x48 view gives s = 14.88 and strokes 2.976
        // wide; most shapes reach about 0.95s from the centre, leaving a margin inside the bounds.
        float s = Math.min(w, h) / 2f * 0.62f;
        paint.setColor(colour);
        paint.setStrokeWidth(s * 0.20f);
        // Default style from filled; the cases below override it.
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);

        switch (kind) {
            case SEARCH: {
                paint.setStyle(Paint.Style.STROKE);
                // The lens centre is moved up-left by 0.12s so the lens and handle together sit
                // centred; the handle starts about 0.76s from the lens centre, just past the 0.68s
                // ring.
                canvas.drawCircle(cx - s * 0.12f, cy - s * 0.12f, s * 0.68f, paint);
                canvas.drawLine(cx + s * 0.42f, cy + s * 0.42f,
                        cx + s * 0.92f, cy + s * 0.92f, paint);
                break;
            }
            case MORE: {
                paint.setStyle(Paint.Style.FILL);
                // Three dots stacked vertically 0.72s apart, always filled whatever filled says.
                float gap = s * 0.72f, r = s * 0.15f;
                canvas.drawCircle(cx, cy - gap, r, paint);
                canvas.drawCircle(cx, cy, r, paint);
                canvas.drawCircle(cx, cy + gap, r, paint);
                break;
            }
            case SORT: {
                paint.setStyle(Paint.Style.STROKE);
                // All three bars start at cx - s; their right ends step in from +0.5s to +0.1s to
                // -0.3s, so they get shorter going down.
                float x0 = cx - s, gap = s * 0.6f;
                canvas.drawLine(x0, cy - gap, cx + s * 0.5f, cy - gap, paint);
                canvas.drawLine(x0, cy, cx + s * 0.1f, cy, paint);
                canvas.drawLine(x0, cy + gap, cx - s * 0.3f, cy + gap, paint);
                // downward arrow, right-hand side.
                path.reset();
                // The shaft runs at x = cx + 0.45s from 0.1s to 0.95s below the centre; the second
                // moveTo starts a separate contour for the two barbs, which meet the shaft at its
                // lower tip.
                float arrowX = cx + s * 0.45f;
                path.moveTo(arrowX, cy + s * 0.1f);
                path.lineTo(arrowX, cy + s * 0.95f);
                path.moveTo(cx + s * 0.15f, cy + s * 0.62f);
                path.lineTo(arrowX, cy + s * 0.95f);
                path.lineTo(cx + s * 0.75f, cy + s * 0.62f);
                canvas.drawPath(path, paint);
                break;
            }
            case QUEUE: {
                paint.setStyle(Paint.Style.STROKE);
                float x0 = cx - s, gap = s * 0.75f;
                canvas.drawLine(x0, cy - gap, cx + s, cy - gap, paint);
                canvas.drawLine(x0, cy, cx + s, cy, paint);
                // The bottom line stops at +0.2s to leave room for the note drawn below it.
                canvas.drawLine(x0, cy + gap, cx + s * 0.2f, cy + gap, paint);
                // drawLine always strokes and ignores the paint style, so FILL only affects the
                // circle.
                paint.setStyle(Paint.Style.FILL);
                float dot = s * 0.45f;
                // Note head at (0.55s, 0.45s) below-right of centre with radius 0.2s; the stem at
                // 0.72s runs up its right edge to 0.35s above centre.
                canvas.drawCircle(cx + s * 0.55f, cy + dot, s * 0.20f, paint);
                float stemX = cx + s * 0.72f;
                canvas.drawLine(stemX, cy + dot, stemX, cy - s * 0.35f, paint);
                break;
            }
            case HEART:
                // The heart's style comes from filled, set above.
                heartPath(cx, cy, s);
                canvas.drawPath(path, paint);
                break;
            case SHUFFLE: {
                paint.setStyle(Paint.Style.STROKE);
                float x0 = cx - s;
                // upper-left arm crossing down to the lower right.
                path.reset();
                // Left end at cx - s, flat to -0.2s, then a diagonal down to the lower right and a
                // flat run to cx + s.
                path.moveTo(x0, cy - s * 0.55f);
                path.lineTo(cx - s * 0.2f, cy - s * 0.55f);
                path.lineTo(cx + s * 0.55f, cy + s * 0.6f);
                path.lineTo(cx + s, cy + s * 0.6f);
                canvas.drawPath(path, paint);
                // lower-left arm rising towards the crossing.
                path.reset();
                path.moveTo(x0, cy + s * 0.6f);
                path.lineTo(cx - s * 0.2f, cy + s * 0.6f);
                // This arm stops at (0.1s, 0.22s), short of the other arm, leaving a gap that
                // reads as one line passing under the other.
                path.lineTo(cx + s * 0.1f, cy + s * 0.22f);
                canvas.drawPath(path, paint);
                // plain right-hand arm (top).
                canvas.drawLine(cx + s * 0.6f, cy - s * 0.55f,
                        cx + s, cy - s * 0.55f, paint);
                // Arrowheads at both right-hand ends; see arrow for how the direction values place
                // the barbs.
                arrow(canvas, cx + s, cy - s * 0.55f, +1, -1, s);
                arrow(canvas, cx + s, cy + s * 0.6f, +1, +1, s);
                break;
            }
            case REPEAT: {
                paint.setStyle(Paint.Style.STROKE);
                // A rounded rectangle 2s wide and 1.2s tall with 0.45s corners forms the loop.
                RectF oval = new RectF(cx - s, cy - s * 0.6f,
                        cx + s, cy + s * 0.6f);
                canvas.drawRoundRect(oval, s * 0.45f, s * 0.45f, paint);
                path.reset();
                // The arrowhead tip at (0.55s, -0.6s) lies on the rectangle's top edge, with barbs
                // 0.35s to each side vertically.
                path.moveTo(cx + s * 0.2f, cy - s * 0.95f);
                path.lineTo(cx + s * 0.55f, cy - s * 0.6f);
                path.lineTo(cx + s * 0.2f, cy - s * 0.25f);
                canvas.drawPath(path, paint);
                break;
            }
            case BACK: {
                paint.setStyle(Paint.Style.STROKE);
                path.reset();
                // Chevron pointing left, its tip 0.35s left of centre.
                path.moveTo(cx + s * 0.35f, cy - s * 0.75f);
                path.lineTo(cx - s * 0.35f, cy);
                path.lineTo(cx + s * 0.35f, cy + s * 0.75f);
                canvas.drawPath(path, paint);
                break;
            }
            case CLOSE: {
                paint.setStyle(Paint.Style.STROKE);
                // Two diagonals through the centre, each reaching 0.6s along both axes.
                float d = s * 0.6f;
                canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
                canvas.drawLine(cx + d, cy - d, cx - d, cy + d, paint);
                break;
            }
            case PLUS: {
                paint.setStyle(Paint.Style.STROKE);
                float d = s * 0.7f;
                canvas.drawLine(cx - d, cy, cx + d, cy, paint);
                canvas.drawLine(cx, cy - d, cx, cy + d, paint);
                break;
            }
            case TRASH: {
                paint.setStyle(Paint.Style.STROKE);
                float top = cy - s * 0.6f;
                canvas.drawLine(cx - s * 0.8f, top, cx + s * 0.8f, top, paint);
                RectF bin = new RectF(cx - s * 0.6f, cy - s * 0.35f,
                        cx + s * 0.6f, cy + s * 0.85f);
                canvas.drawRoundRect(bin, s * 0.15f, s * 0.15f, paint);
                canvas.drawLine(cx - s * 0.25f, cy - s * 0.9f,
                        cx + s * 0.25f, cy - s * 0.9f, paint);
                break;
            }
            case SHARE: {
                paint.setStyle(Paint.Style.STROKE);
                RectF tray = new RectF(cx - s * 0.8f, cy - s * 0.4f,
                        cx + s * 0.8f, cy + s * 0.85f);
                canvas.drawRoundRect(tray, s * 0.15f, s * 0.15f, paint);
                // The shaft starts at the arrow tip 0.95s above centre and crosses the tray's top
                // edge at -0.4s down to +0.15s.
                canvas.drawLine(cx, cy - s * 0.95f, cx, cy + s * 0.15f, paint);
                path.reset();
                path.moveTo(cx - s * 0.4f, cy - s * 0.5f);
                path.lineTo(cx, cy - s * 0.95f);
                path.lineTo(cx + s * 0.4f, cy - s * 0.5f);
                canvas.drawPath(path, paint);
                break;
            }
            case NOTE: {
                paint.setStyle(Paint.Style.FILL);
                // Two heads of radius 0.3s; the right one sits 0.18s higher.
                float hr = s * 0.30f;
                canvas.drawCircle(cx - s * 0.35f, cy + s * 0.50f, hr, paint);
                canvas.drawCircle(cx + s * 0.45f, cy + s * 0.32f, hr, paint);
                // stems.
                float stemW = s * 0.38f;
                // Each stem is a filled rectangle from 0.22s to 0.38s right of its head's centre,
                // so 0.16s wide, on the head's right side.
                float sx = cx - s * 0.35f + s * 0.22f;
                canvas.drawRect(sx, cy - s * 0.65f,
                        cx - s * 0.35f + stemW, cy + s * 0.50f, paint);
                float rx = cx + s * 0.45f + s * 0.22f;
                canvas.drawRect(rx, cy - s * 0.83f,
                        cx + s * 0.45f + stemW, cy + s * 0.32f, paint);
                // The beam is a closed four-sided shape between the two stem tops, 0.28s thick
                // vertically, sloping up to the right like the stem tops.
                path.reset();
                path.moveTo(sx, cy - s * 0.65f);
                path.lineTo(cx + s * 0.45f + stemW, cy - s * 0.83f);
                path.lineTo(cx + s * 0.45f + stemW, cy - s * 0.55f);
                path.lineTo(sx, cy - s * 0.37f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case DOWN: {
                paint.setStyle(Paint.Style.STROKE);
                path.reset();
                // Downward chevron 1.5s wide, its point 0.35s below centre.
                float w2 = s * 0.75f;
                path.moveTo(cx - w2, cy - s * 0.35f);
                path.lineTo(cx, cy + s * 0.35f);
                path.lineTo(cx + w2, cy - s * 0.35f);
                canvas.drawPath(path, paint);
                break;
            }
            case CHECK: {
                paint.setStyle(Paint.Style.STROKE);
                path.reset();
                // The short stroke goes down-right to the corner at (-0.15s, 0.55s), then the long
                // stroke rises to the upper right.
                path.moveTo(cx - s * 0.7f, cy);
                path.lineTo(cx - s * 0.15f, cy + s * 0.55f);
                path.lineTo(cx + s * 0.75f, cy - s * 0.55f);
                canvas.drawPath(path, paint);
                break;
            }
            case HOME: {
                paint.setStyle(Paint.Style.STROKE);
                path.reset();
                // The roof apex sits 0.85s above centre and the eaves 0.05s above it; the walls
                // start lower at -0.2s and are left open at the top under the roof.
                float r = s * 0.85f;
                // roof.
                path.moveTo(cx - r, cy - s * 0.05f);
                path.lineTo(cx, cy - r);
                path.lineTo(cx + r, cy - s * 0.05f);
                canvas.drawPath(path, paint);
                // walls.
                path.reset();
                path.moveTo(cx - s * 0.6f, cy - s * 0.2f);
                path.lineTo(cx - s * 0.6f, cy + r);
                path.lineTo(cx + s * 0.6f, cy + r);
                path.lineTo(cx + s * 0.6f, cy - s * 0.2f);
                canvas.drawPath(path, paint);
                break;
            }
            case GEAR: {
                // rim of the wheel + eight teeth.
                paint.setStyle(Paint.Style.STROKE);
                // Rim outer edge at 0.42s + 0.1s = 0.52s, and each tooth's round cap reaches in to
                // 0.62s - 0.1s = 0.52s, so the teeth just touch the rim.
                canvas.drawCircle(cx, cy, s * 0.42f, paint);
                for (int i = 0; i < 8; i++) {
                    // Steps of 45 degrees; canvas y grows downward, so i = 2 (90 degrees) gives
                    // the tooth straight below the centre.
                    double ang = i * Math.PI / 4;
                    float x1 = cx + (float) Math.cos(ang) * s * 0.62f;
                    float y1 = cy + (float) Math.sin(ang) * s * 0.62f;
                    float x2 = cx + (float) Math.cos(ang) * s * 0.92f;
                    float y2 = cy + (float) Math.sin(ang) * s * 0.92f;
                    canvas.drawLine(x1, y1, x2, y2, paint);
                }
                break;
            }
            case LIBRARY: {
                // two upright spines and a leaning one.
                paint.setStyle(Paint.Style.STROKE);
                // Left spine 0.4s wide from -0.85s to -0.45s; the right one is as wide but starts
                // higher at -0.95s.
                RectF left = new RectF(cx - s * 0.85f, cy - s * 0.8f,
                        cx - s * 0.45f, cy + s * 0.85f);
                canvas.drawRoundRect(left, s * 0.12f, s * 0.12f, paint);
                RectF right = new RectF(cx - s * 0.25f, cy - s * 0.95f,
                        cx + s * 0.15f, cy + s * 0.85f);
                canvas.drawRoundRect(right, s * 0.12f, s * 0.12f, paint);
                path.reset();
                // The leaning spine is a single stroke from (0.4s, -0.75s) down to (0.85s, 0.75s).
                path.moveTo(cx - s * 0.25f + s * 0.65f, cy - s * 0.95f + s * 0.2f);
                path.lineTo(cx + s * 0.85f, cy + s * 0.75f);
                canvas.drawPath(path, paint);
                break;
            }
            case EQ: {
                // three bar sliders with handles at different heights.
                paint.setStyle(Paint.Style.STROKE);
                float gap = s * 0.55f;
                // Handle heights above centre in units of s; y is subtracted because canvas y
                // grows downward, so -0.3 puts the middle handle 0.3s below centre and 0.45 puts
                // the right one 0.45s above.
                float[] ty = { 0.15f, -0.3f, 0.45f };
                for (int i = 0; i < 3; i++) {
                    // i - 1 gives -1, 0 and 1, so the columns sit at cx - gap, cx and cx + gap.
                    float x = cx + (i - 1) * gap;
                    canvas.drawLine(x, cy - s * 0.85f, x, cy + s * 0.85f, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                float hr = s * 0.18f;
                canvas.drawCircle(cx - gap, cy - ty[0] * s, hr, paint);
                canvas.drawCircle(cx, cy - ty[1] * s, hr, paint);
                canvas.drawCircle(cx + gap, cy - ty[2] * s, hr, paint);
                break;
            }
            case CHEVRON: {
                paint.setStyle(Paint.Style.STROKE);
                path.reset();
                // Chevron pointing right, the mirror of BACK.
                path.moveTo(cx - s * 0.3f, cy - s * 0.7f);
                path.lineTo(cx + s * 0.35f, cy);
                path.lineTo(cx - s * 0.3f, cy + s * 0.7f);
                canvas.drawPath(path, paint);
                break;
            }
            default:
                // Unknown kinds leave the view blank.
                break;
        }
    }

    private void heartPath(float cx, float cy, float s) {
        path.reset();
        // Two mirrored cubics go from the bottom point 0.85s below centre up to the notch 0.35s
        // above it and back; control points at 1.5s sideways bulge the lobes out.
        path.moveTo(cx, cy + s * 0.85f);
        path.cubicTo(cx - s * 1.5f, cy - s * 0.15f, cx - s * 0.55f, cy - s * 1.05f, cx, cy - s * 0.35f);
        path.cubicTo(cx + s * 0.55f, cy - s * 1.05f, cx + s * 1.5f, cy - s * 0.15f, cx, cy + s * 0.85f);
        path.close();
    }

    /**
     * Draws an open two-barb head at the tip and overwrites the shared path, so call it only after
     * the caller's own path is drawn.
     */
    private void arrow(Canvas canvas, float tipX, float tipY, int dirX, int dirY, float s) {
        path.reset();
        float back = s * 0.3f;
        // For dirX = +1 the barbs sit at tipX - 0.3s and tipY ± 0.3s whatever dirY is; dirY only
        // changes which barb is drawn first.
        path.moveTo(tipX - dirX * back, tipY - dirY * back);
        path.lineTo(tipX, tipY);
        path.lineTo(tipX - dirX * back, tipY + dirY * back);
        canvas.drawPath(path, paint);
    }
}
