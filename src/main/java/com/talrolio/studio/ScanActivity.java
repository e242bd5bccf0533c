/*
 * Lets the user set scan filters and then rescans the device's songs. Scan runs
 * SongRepository.load on a worker thread, drops songs whose folder is in the skip set and, while
 * the switch is on, songs shorter than 60 seconds, then replaces SongRepository.CACHE with the
 * result on the UI thread. The skip set is kept in the "swar" preferences under "skip_folders". It
 * is loaded before the layout is built and shown after, because the label exists only once build
 * has run. The length filter is not stored and starts on each time the activity is created.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanActivity extends Activity {
    private boolean filterShort = true;     // hide songs under 60 seconds by default
    /**
     * Holds folder names that are compared exactly with each song's folder during a scan.
     */
    private final Set<String> skipped = new HashSet<String>();
    private TextView status;
    private TextView skipValue;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        // Order matters: the set must be loaded before build, and showSkipped needs the skipValue
        // created by build.
        loadSkipped();
        setContentView(build());
        showSkipped();
    }

    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        root.setFitsSystemWindows(true);

        // Header
        LinearLayout head = Ui.row(this);
        head.setPadding(dp(12), dp(10), dp(20), dp(6));
        IconView back = new IconView(this);
        back.setKind(IconView.BACK);
        back.setColour(Theme.TEXT);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        head.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView t = Ui.title(this, "Scan for songs", 19, Theme.TEXT);
        head.addView(t);
        root.addView(head);

        // Hero artwork block
        LinearLayout art = Ui.column(this);
        art.setGravity(Gravity.CENTER);
        art.setBackground(Ui.gradient(0xFF8C6E7A, 0xFFEDEDF0, 0f, this));
        LinearLayout.LayoutParams lpArt =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220));
        lpArt.setMargins(dp(0), dp(8), dp(0), 0);
        root.addView(art, lpArt);

        LinearLayout circle = Ui.row(this);
        circle.setGravity(Gravity.CENTER);
        circle.setBackground(Ui.outline(0x33FFFFFF, 0x33FFFFFF, 1, 100, this));
        IconView note = new IconView(this);
        note.setKind(IconView.NOTE);
        note.setColour(0xFFFFFFFF);
        circle.addView(note, new LinearLayout.LayoutParams(dp(34), dp(34)));
        art.addView(circle, new LinearLayout.LayoutParams(dp(120), dp(120)));

        TextView sub = Ui.text(this, "Scan song files on the phone with one tap", 14, Theme.TEXT);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpSub =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSub.setMargins(dp(20), dp(22), dp(20), 0);
        root.addView(sub, lpSub);

        // Filter row
        LinearLayout filterRow = Ui.row(this);
        filterRow.setPadding(dp(20), dp(16), dp(20), dp(16));
        filterRow.addView(Ui.text(this, "Filter songs under 60 seconds", 15, Theme.TEXT),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Switch sw = new Switch(this);
        sw.setChecked(filterShort);
        sw.setThumbTintList(ColorStateList.valueOf(Theme.ACCENT));
        sw.setTrackTintList(ColorStateList.valueOf(0x33E8455F));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The flag is read when the scan thread filters, so the switch state at that moment
            // decides the filtering.
            public void onCheckedChanged(CompoundButton b, boolean on) { filterShort = on; }
        });
        filterRow.addView(sw);
        root.addView(filterRow);

        // Skip-folder picker row
        LinearLayout skipRow = Ui.row(this);
        skipRow.setPadding(dp(20), dp(14), dp(20), dp(14));
        skipRow.addView(Ui.text(this, "Select folders to be skipped", 15, Theme.TEXT),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Shows "None" or a count of skipped folders; showSkipped sets the text.
        skipValue = Ui.text(this, "", 12, Theme.SUB);
        skipRow.addView(skipValue);
        skipRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickSkippedFolders(); }
        });
        root.addView(skipRow);
        status = Ui.text(this, "", 13, Theme.SUB);
        status.setPadding(dp(20), dp(8), dp(20), 0);
        root.addView(status);

        // spacer
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

        // Wide Scan button
        LinearLayout btn = Ui.row(this);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.pill(Theme.ACCENT, this));
        btn.addView(Ui.text(this, "Scan", 16, 0xFFFFFFFF));
        LinearLayout.LayoutParams lpBtn =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        lpBtn.setMargins(dp(20), dp(10), dp(20), dp(24));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { scan(); }
        });
        root.addView(btn, lpBtn);
        return root;
    }

    private void pickSkippedFolders() {
        // Choices are the folders of songs currently in the cache; names in the skip set with no
        // songs there stay in the set but are not listed.
        final List<SongRepository.Group> folders = SongRepository.folders(SongRepository.CACHE);
        final String[] names = new String[folders.size()];
        boolean[] checked = new boolean[folders.size()];
        for (int i = 0; i < folders.size(); i++) {
            names[i] = folders.get(i).name;
            // Folders already in the skip set start checked.
            checked[i] = skipped.contains(names[i]);
        }
        Ui.dialog(this).setTitle("Skip these folders")
                .setMultiChoiceItems(names, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface d, int which, boolean isChecked) {
                                // Each toggle changes the set at once; only Done writes it to
                                // storage and updates the label.
                                if (isChecked) skipped.add(names[which]);
                                else skipped.remove(names[which]);
                            }
                        })
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        saveSkipped(); showSkipped();
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void saveSkipped() {
        StringBuilder sb = new StringBuilder();
        for (String f : skipped) {
            // Names are joined with '|' in the set's iteration order, for example
            // "Downloads|Voice".
            if (sb.length() > 0) sb.append('|');
            sb.append(f);
        }
        getSharedPreferences("swar", MODE_PRIVATE).edit().putString("skip_folders", sb.toString()).apply();
    }

    private void loadSkipped() {
        skipped.clear();
        String raw = getSharedPreferences("swar", MODE_PRIVATE).getString("skip_folders", "");
        // split takes a regex, so the pipe is escaped; entries are trimmed, and empty ones, such
        // as from "a||b", are dropped.
        if (raw.length() > 0) for (String f : raw.split("\\|")) if (f.trim().length() > 0) {
            skipped.add(f.trim());
        }
    }

    private void showSkipped() {
        // Returns quietly if called before build has created the label.
        if (skipValue == null) {
            return;
        }
        skipValue.setText(skipped.isEmpty() ? "None" : (skipped.size() + " selected"));
    }

    private void scan() {
        status.setText("Scanning…");
        // The worker reads a copy, since the folder picker changes the set on the UI thread.
        final Set<String> skip = new HashSet<String>(skipped);
        new Thread(new Runnable() { public void run() {
            // Loading runs off the UI thread; only the final results are handed back to the UI
            // thread.
            List<Song> all = SongRepository.load(ScanActivity.this);
            // Apply the skip and length filters from this screen.
            List<Song> kept = new ArrayList<Song>();
            for (Song s : all) {
                if (skip.contains(s.folder)) {
                    continue;
                }
                // 60_000 ms is 60 seconds: a song of 59,999 ms is dropped, and one of exactly
                // 60,000 ms is kept.
                if (filterShort && s.durationMs < 60_000L) {
                    continue;
                }
                kept.add(s);
            }
            runOnUiThread(new Runnable() { public void run() {
                // Publish the filtered list to the shared cache.
                SongRepository.CACHE = kept;
                // For example, "42 songs found (under 60s hidden)" when the length filter was on.
                status.setText(kept.size() + " songs found"
                        + (filterShort ? " (under 60s hidden)" : ""));
            }});
        }}).start();
    }

    private int dp(int v) { return Ui.dp(this, v); }
}
