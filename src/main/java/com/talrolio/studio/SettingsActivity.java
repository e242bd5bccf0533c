/*
 * Builds the settings screen as a plain column of section headers and tappable rows, each row
 * showing a label and an optional current value. Values such as theme, language and library counts
 * are read once while building, so the theme and language pickers store the choice and then call
 * recreate to rebuild the screen with fresh values. Other rows open the equalizer, sleep, scan or
 * song-list screens through intents.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** System-wide settings: theme, language, equalizer/sleep shortcuts, library. */
public class SettingsActivity extends Activity {

    /**
     * Held as a field so build can append rows to it; each recreate makes a new root.
     */
    private LinearLayout root;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        setContentView(build());
    }

    private View build() {
        root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        root.setFitsSystemWindows(true);

        LinearLayout top = Ui.row(this);
        top.setPadding(dp(12), dp(10), dp(20), dp(6));
        IconView back = new IconView(this);
        back.setKind(IconView.BACK);
        back.setColour(Theme.TEXT);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        top.addView(Ui.title(this, "Settings", 19, Theme.TEXT));
        root.addView(top);

        root.addView(section("Appearance"));
        // The Runnable is only run when the row is tapped; row wires it to the click listener.
        root.addView(row("Theme", themeName(), new Runnable() { public void run() { pickTheme(); } }));
        root.addView(row("Language", languageName(), new Runnable() { public void run() { pickLanguage(); } }));

        root.addView(section("Audio"));
        root.addView(row("Equalizer", "10 band", new Runnable() {
            public void run() { startActivity(new Intent(SettingsActivity.this, EqualizerActivity.class)); }
        }));
        root.addView(row("Sleep mode", "Timer", new Runnable() {
            public void run() { startActivity(new Intent(SettingsActivity.this, SleepActivity.class)); }
        }));
        root.addView(section("Library"));
        // The count is a snapshot taken at build time and does not update while this screen stays
        // open.
        root.addView(row("Scan for songs", SongRepository.CACHE.size() + " songs", new Runnable() {
            public void run() { startActivity(new Intent(SettingsActivity.this, ScanActivity.class)); }
        }));
        root.addView(row("Favorites", Favorites.count() + " songs", new Runnable() {
            public void run() {
                // These static fields are assigned before startActivity so they already hold the
                // favorites title and list when the intent is sent.
                SongListActivity.TITLE = "My favorites";
                SongListActivity.SONGS = Favorites.songs();
                startActivity(new Intent(SettingsActivity.this, SongListActivity.class));
            }
        }));

        root.addView(section("About"));
        // A null action makes this row display-only: row attaches no click listener.
        root.addView(row("Version", "7.8 Professional", null));
        root.addView(row("Player engine", "MediaPlayer + MediaSession", null));
        return root;
    }

    private String themeName() {
        // Maps stored mode 0 to Light and 1 to Dark; any other value, including 2 from pickTheme,
        // reads as Follow system.
        switch (Theme.mode(this)) { case Theme.MODE_LIGHT: return "Light"; case Theme.MODE_DARK: return "Dark"; }
        return "Follow system";
    }

    private View section(String t) {
        TextView tv = Ui.text(this, t, 12, Theme.SUB);
        tv.setPadding(dp(20), dp(20), dp(20), dp(8));
        return tv;
    }

    /**
     * Creates a horizontal row whose single text column is weighted to fill the width; a null or
     * empty value omits the subtitle line.
     */
    private View row(String label, String value, final Runnable onClick) {
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(20), dp(14), dp(20), dp(14));
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, label, 15, Theme.TEXT));
        if (value != null && value.length() > 0) {
            TextView v = Ui.text(this, value, 12, Theme.SUB);
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-2, -2);
            vp.setMargins(0, dp(3), 0, 0);
            col.addView(v, vp);
        }
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        if (onClick != null) row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onClick.run(); }
        });
        return row;
    }

    /**
     * Any code other than mr, hi or en, including the stored "system", is shown as Follow system.
     */
    private String languageName() {
        if ("mr".equals(Str.language)) return "मराठी";
        if ("hi".equals(Str.language)) return "हिन्दी";
        if ("en".equals(Str.language)) return "English";
        return "Follow system";
    }

    private void pickLanguage() {
        // labels and codes are parallel arrays: the tapped index picks the code at the same
        // position, so both must stay in the same order.
        String[] labels = {"Follow system", "English", "मराठी", "हिन्दी"};
        final String[] codes = {"system", "en", "mr", "hi"};
        Ui.dialog(this).setTitle("Language").setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                Str.language = codes[which];
                // The choice is written both to Str.language for immediate use and to the "swar"
                // preferences under "language"; apply saves in the background.
                getSharedPreferences("swar", MODE_PRIVATE).edit().putString("language", codes[which]).apply();
                // Rebuilds the activity so every label is created again with the new language and
                // the Language row shows the new value.
                recreate();
            }
        }).show();
    }

    private void pickTheme() {
        // Label order fixes the stored mode: index 0 Light, 1 Dark, 2 Follow system, which
        // themeName reads back with the same mapping.
        String[] labels = new String[]{"Light", "Dark", "Follow system"};
        new AlertDialog.Builder(this)
            .setTitle("Theme")
            .setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    Theme.setMode(SettingsActivity.this, which);
                    recreate();
                }
            })
            .show();
    }

    private int dp(int v) { return Ui.dp(this, v); }
}
