/*
 * Converts milliseconds to m:ss text and dp to pixels.
 */
package com.talrolio.studio;

import android.content.Context;

/** Tiny formatting helpers. */
public final class Fmt {
    private Fmt() { }

    public static String time(long ms) {
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        // 65000 ms gives "1:05"; minutes never roll into hours, so 3725000 ms gives "62:05".
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    public static int dp(Context c, float v) {
        // Rounds to the nearest whole pixel, so 8 dp at density 2.625 gives 21 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
