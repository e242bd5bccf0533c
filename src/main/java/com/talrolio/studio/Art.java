/*
 * Produces rounded album-art bitmaps from art fetched through SongRepository.art, and keeps the
 * results in a shared in-memory cache keyed by album id, size and corner radius. load does the
 * work on a three-thread pool and posts the result back to the main thread. There a view-tag check
 * drops any result meant for a view that has since been rebound. loadSync does the same work on
 * the calling thread. When an album has no art, load draws a music-note placeholder instead, and
 * dominant derives an accent colour from a bitmap.
 */
package com.talrolio.studio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Album art: rounded center-crop, cached, with a drawn placeholder. */
public final class Art {

    private Art() {}

    public static final int DEFAULT_ACCENT = 0xFF7C4DFF;
    /**
     * LruCache without a sizeOf override counts entries, so this holds up to 80 bitmaps whatever
     * their pixel size; load and loadSync share it.
     */
    static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(80);
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void load(final ImageView view, final Context c, final long albumId, final int px, final float radius) {
        // The radius is truncated into the key, so radii 10.2 and 10.8 share one entry; album 5 at
        // 96 px with radius 10 gives the key 5@96@10.
        final String key = albumId + "@" + px + "@" + (int) radius;
        Bitmap hit = CACHE.get(key);
        if (hit != null) { view.setImageBitmap(hit); return; }
        // Clearing the image first stops a reused view from showing the previous album while this
        // one loads; the tag records which request the view now expects.
        view.setImageBitmap(null);
        view.setTag(key);
        POOL.execute(new Runnable() { public void run() {
            Bitmap raw = SongRepository.art(c, albumId, px);
            // Missing art becomes a placeholder, and that placeholder is cached under the album
            // key like real art, so later loads hit it without asking the repository again.
            final Bitmap out = raw == null ? placeholder(px, radius) : round(raw, px, radius);
            if (out != null) CACHE.put(key, out);
            MAIN.post(new Runnable() { public void run() {
                // This runs on the main thread; if the view was bound to another key meanwhile,
                // the result is not shown but stays in the cache.
                if (key.equals(view.getTag())) view.setImageBitmap(out);
            }});
        }});
    }

    public static Bitmap loadSync(Context c, long albumId, int px) {
        // The key always uses radius 0, so it shares entries with load calls whose radius
        // truncates to 0.
        String key = albumId + "@" + px + "@0";
        Bitmap hit = CACHE.get(key);
        if (hit != null) return hit;
        Bitmap raw = SongRepository.art(c, albumId, px);
        // Unlike load, there is no placeholder here: callers get null when the album has no art,
        // and nothing is cached.
        if (raw == null) return null;
        Bitmap out = round(raw, px, 0f);
        if (out != null) CACHE.put(key, out);
        return out;
    }

    /** Center-crop to fill a w x h rounded rect. */
    public static Bitmap cover(Bitmap src, int w, int h, float radius) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new BitmapShader(fill(src, w, h), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        cv.drawRoundRect(new RectF(0, 0, w, h), radius, radius, p);
        return out;
    }

    private static Bitmap fill(Bitmap src, int w, int h) {
        // The larger ratio is used so the scaled image covers the target in both directions;
        // 400x200 into 100x100 gives s 0.5, scaled 200x100, cropped from x 50, y 0 to 100x100.
        float s = Math.max(w / (float) src.getWidth(), h / (float) src.getHeight());
        int sw = Math.round(src.getWidth() * s), sh = Math.round(src.getHeight() * s);
        Bitmap scaled = Bitmap.createScaledBitmap(src, sw, sh, true);
        // Math.max and Math.min keep the crop inside the scaled bitmap when rounding leaves sw or
        // sh a pixel short of the target.
        return Bitmap.createBitmap(scaled, Math.max(0, (sw - w) / 2), Math.max(0, (sh - h) / 2),
                Math.min(w, sw), Math.min(h, sh));
    }

    /** Rounded center-crop to px x px. */
    public static Bitmap round(Bitmap src, int px, float radius) {
        Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new BitmapShader(centreCrop(src, px), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        c.drawRoundRect(new RectF(0, 0, px, px), radius, radius, p);
        return out;
    }

    private static Bitmap centreCrop(Bitmap src, int px) {
        int w = src.getWidth(), h = src.getHeight();
        int s = Math.min(w, h);
        // Takes the largest centred square, so 300x200 gives a 200x200 square starting at x 50; it
        // is scaled only when its side differs from px.
        Bitmap sq = Bitmap.createBitmap(src, (w - s) / 2, (h - s) / 2, s, s);
        if (s == px) return sq;
        return Bitmap.createScaledBitmap(sq, px, px, true);
    }

    /** Drawn placeholder: a flat dark tile with a music note. */
    public static Bitmap placeholder(int px, float radius) {
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF26262C);
        c.drawRoundRect(new RectF(0, 0, px, px), radius, radius, p);
        p.setColor(0xFF4A4A55);
        // All positions are fractions of px so the note scales with the tile; at px 100, u is 13,
        // the first note head sits at (40.9, 63) and the second 20.8 right and 5.2 up.
        float m = px * 0.50f, u = px * 0.13f;
        float cx = m - u * 0.7f, cy = m + u;
        c.drawCircle(cx, cy, u, p);
        c.drawCircle(cx + u * 1.6f, cy - u * 0.4f, u, p);
        p.setStrokeWidth(px * 0.055f);
        // Switching to stroke after the heads are filled makes the two lines stems rising from the
        // right edge of each head.
        p.setStyle(Paint.Style.STROKE);
        c.drawLine(cx + u, cy, cx + u, m - u * 1.6f, p);
        c.drawLine(cx + u * 2.6f, cy - u * 0.4f, cx + u * 2.6f, m - u * 1.9f, p);
        return b;
    }

    /** Dominant accent colour, lifted so it still reads on the dark background. */
    public static int dominant(Bitmap src) {
        if (src == null) return DEFAULT_ACCENT;
        try {
            // Bilinear downscaling to 8x8 already averages regions of the image, and the loop
            // below then averages those 64 samples into one colour.
            Bitmap sm = Bitmap.createScaledBitmap(src, 8, 8, true);
            long r = 0, g = 0, b = 0; int n = 0;
            for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
                int col = sm.getPixel(x, y);
                r += Color.red(col); g += Color.green(col); b += Color.blue(col); n++;
            }
            if (n == 0) return DEFAULT_ACCENT;
            float[] hsv = new float[3];
            Color.RGBToHSV((int) (r / n), (int) (g / n), (int) (b / n), hsv);
            if (hsv[1] < 0.25f || hsv[2] < 0.25f) return DEFAULT_ACCENT; // too grey/dark
            // Otherwise hue is kept while saturation is raised to at least 0.55 and value to at
            // least 0.85; an average of (100, 50, 50) has saturation 0.5 and value about 0.39, and
            // comes out near (217, 98, 98).
            hsv[1] = Math.max(hsv[1], 0.55f);
            hsv[2] = Math.max(hsv[2], 0.85f);
            return Color.HSVToColor(hsv);
        } catch (Exception e) {
            // Any failure while scaling or reading pixels falls back to the default accent instead
            // of propagating.
            return DEFAULT_ACCENT;
        }
    }
}
