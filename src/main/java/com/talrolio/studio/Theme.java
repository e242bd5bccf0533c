/*
 * Holds the app's color palette in shared static fields and recomputes it from the saved theme
 * mode. apply reads the "theme_mode" and "language" preferences, sets Str.language, picks dark or
 * light, and overwrites every color field together. setMode saves a mode and reapplies at once.
 */
package com.talrolio.studio;

import android.content.Context;
import android.content.res.Configuration;

public final class Theme {
    public static final int MODE_LIGHT = 0, MODE_DARK = 1, MODE_SYSTEM = 2;
    public static final int MINT = 0xFF1FD1A5, MINT_DEEP = 0xFF0FA97F;
    public static final int DARK_BG = 0xFF0A0C10, DARK_TEXT = 0xFFF2F5F8, DARK_SUB = 0xFF8B93A1, DARK_LINE = 0xFF1E232C;
    /**
     * Starts as the dark palette, matching the MODE_DARK default that mode returns when nothing is
     * saved.
     */
    public static int BG = DARK_BG, SURFACE = 0xFF14171E, CARD = 0xFF161A22, TEXT = DARK_TEXT, SUB = DARK_SUB, LINE = DARK_LINE, ACCENT = MINT, ACCENT_SOFT = 0x331FD1A5;
    public static boolean dark = true;
    private Theme() {}
    public static int mode(Context c) { return c.getApplicationContext().getSharedPreferences("swar", Context.MODE_PRIVATE).getInt("theme_mode", MODE_DARK); }
    /**
     * apply() writes to disk in the background, but the in-memory preferences already hold the new
     * value, so the following apply(c) sees it.
     */
    public static void setMode(Context c, int mode) { c.getApplicationContext().getSharedPreferences("swar", Context.MODE_PRIVATE).edit().putInt("theme_mode", mode).apply(); apply(c); }
    public static void apply(Context c) {
        final Context app = c.getApplicationContext();
        Str.language = app.getSharedPreferences("swar", Context.MODE_PRIVATE).getString("language", "system");
        final int sel = mode(c);
        boolean d;
        if (sel == MODE_LIGHT) d = false; else if (sel == MODE_DARK) d = true;
        else d = ((c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        dark = d;
        if (d) { BG = DARK_BG; SURFACE = 0xFF14171E; CARD = 0xFF161A22; TEXT = DARK_TEXT; SUB = DARK_SUB; LINE = DARK_LINE; ACCENT = MINT; ACCENT_SOFT = 0x331FD1A5; }
        else { BG = 0xFFFBFCFD; SURFACE = 0xFFF2F5F7; CARD = 0xFFFFFFFF; TEXT = 0xFF0B0D10; SUB = 0xFF7C8593; LINE = 0xFFE6E9EE; ACCENT = MINT_DEEP; ACCENT_SOFT = 0x1F0FA97F; }
    }
}
