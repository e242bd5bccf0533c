/*
 * Builds a read-only diagnostics screen entirely in code: onCreate applies the theme and bar
 * colours, then build stacks a header with a back control over a scrolling column of titled cards.
 * Each card is filled from a snapshot taken once at build time: the song cache and the groupings
 * derived from it, favourites, playlists, the playback service's audio session, the platform
 * decoder list, battery-optimisation state and the private crash-log folder. Nothing refreshes
 * live; clearing logs calls recreate so the whole screen is rebuilt from fresh values.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small diagnostics screen: device info, library stats, the audio engine state,
 * and the decoders / background‑playback status.
 */
public class DiagnosticsActivity extends Activity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        setContentView(build());
    }

    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        Ui.insets(root);

        LinearLayout head = Ui.row(this);
        head.setPadding(dp(12), dp(10), dp(20), dp(6));
        IconView back = new IconView(this); back.setKind(IconView.BACK); back.setColour(Theme.TEXT);
        back.setOnClickListener(v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        head.addView(Ui.title(this, "Diagnostics", 19, Theme.TEXT));
        root.addView(head);

        ScrollView scroll = new ScrollView(this);
        LinearLayout body = Ui.column(this);
        body.setPadding(dp(20), dp(6), dp(20), dp(30));
        scroll.addView(body);
        // The scroll view gets height 0 with weight 1 so it fills whatever the fixed header
        // leaves, keeping the header in place while the cards scroll.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Device.
        body.addView(sectionLabel("Device"));
        body.addView(card(
                line("Android", Build.VERSION.RELEASE + "  (API " + Build.VERSION.SDK_INT + ")"),
                line("Device", Build.MANUFACTURER + " " + Build.MODEL),
                line("App", "Swar Studio 2.3  (" + getPackageName() + ")")));

        // Library.
        int songs = SongRepository.CACHE.size();
        // Albums, artists and folders are counted by regrouping the whole cached song list on
        // every build, so they match the Songs count at that moment.
        int albums = SongRepository.albums(SongRepository.CACHE).size();
        int artists = SongRepository.artists(SongRepository.CACHE).size();
        int folders = SongRepository.folders(SongRepository.CACHE).size();
        body.addView(sectionLabel("Library"));
        body.addView(card(
                line("Songs", String.valueOf(songs)),
                line("Albums", String.valueOf(albums)),
                line("Artists", String.valueOf(artists)),
                line("Folders", String.valueOf(folders)),
                line("Favourites", String.valueOf(Favorites.count())),
                line("Playlists", String.valueOf(PlaylistStore.LIST.size()))));

        // Audio engine.
        PlaybackService svc = PlaybackService.get();
        // A session of -1 means no playback service is running; it decides both the session row
        // text and whether the equalizer probe is attempted.
        int session = svc == null ? -1 : svc.sessionId();
        String eqState = "no active session"; short bands = 0;
        if (session != -1) {
            // A throwaway Equalizer is attached to the live session only to read its band count
            // and is then released; any throw is reported as unavailable and leaves bands at 0.
            try { Equalizer eq = new Equalizer(0, session);
                bands = eq.getNumberOfBands();
                eqState = "available (" + bands + " hardware bands)"; eq.release(); }
            catch (Throwable t) { eqState = "unavailable on this device"; }
        }
        body.addView(sectionLabel("Playback"));
        // Bass boost and virtualizer support is inferred from the equalizer probe alone: with no
        // session or a failed probe, bands stays 0 and the row reads not reported.
        body.addView(card(
                line("Engine", "MediaPlayer + MediaSession"),
                line("Audio session", session == -1 ? "not running" : String.valueOf(session)),
                line("Equalizer", eqState),
                line("Bass boost / Virtualizer", bands > 0 ? "supported" : "not reported")));

        // Decoders.
        List<String> codecs = audioDecoders();
        body.addView(sectionLabel("Audio decoders"));
        StringBuilder names = new StringBuilder();
        int shown = 0;
        // At most six decoders are listed while the Count row gives the full total, so 14 decoders
        // show 14 in the count but only six bullet lines.
        for (String c : codecs) { if (shown == 6) break;
            if (names.length() > 0) names.append('\n'); names.append("\u2022 ").append(c); shown++; }
        body.addView(card(line("Count", codecs.size() + " audio decoders"),
                text(names.length() == 0 ? "none reported" : names.toString())));

        // Battery / background playback.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as not exempt, so the settings button is still offered.
        boolean exempt = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        body.addView(sectionLabel("Background playback"));
        LinearLayout bg = card(
                line("Battery optimisation", exempt ? "exempt \u2014 good" : "restricted"),
                text(exempt ? "The system will not kill playback in the background."
                        : "On some phones playback stops when the screen is off. Tap below and allow "
                        + "Swar Studio to run without restriction."));
        // The tap tries the battery-optimisation list first and falls back to the general settings
        // screen; if both intents fail it does nothing.
        if (!exempt) bg.addView(button("Open battery settings", () -> {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Exception ignored) {} }
        }));
        body.addView(bg);

        // Crash / diagnostics log.
        File dir = new File(getFilesDir(), "logs");
        // listFiles returns null when the logs folder is absent or unreadable, which is counted as
        // zero logs.
        File[] files = dir.listFiles();
        int fileCount = files == null ? 0 : files.length;
        body.addView(sectionLabel("Diagnostics log"));
        LinearLayout logs = card(
                line("Crash logs", fileCount == 0 ? "none" : fileCount + " recorded"),
                text(fileCount == 0 ? "No crashes have been logged on this device."
                        : "Crash reports are stored in the app's private storage."));
        if (fileCount > 0) logs.addView(button("Clear logs", () -> {
            // The folder is listed again at click time instead of reusing the earlier array, and
            // recreate rebuilds the card so it shows what remains.
            File[] fs = new File(getFilesDir(), "logs").listFiles();
            if (fs != null) for (File f : fs) f.delete();
            recreate();
        }));
        body.addView(logs);

        return root;
    }

    /**
     * Collects one entry per decoder that supports at least one audio MIME type, labelled with the
     * codec name and its first audio type; the inner break keeps a decoder with several audio
     * types from appearing twice. Any failure while querying returns whatever was gathered so far,
     * possibly nothing.
     */
    private List<String> audioDecoders() {
        List<String> out = new ArrayList<>();
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes())
                    if (type.startsWith("audio/")) { out.add(info.getName() + "  " + type); break; }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    // ===== view helpers =====================================================
    private TextView sectionLabel(String s) {
        // Upper-casing uses Locale.ROOT so section titles do not change with the device language.
        TextView t = Ui.text(this, s.toUpperCase(Locale.ROOT), 10f, Theme.SUB);
        t.setLetterSpacing(0.18f); t.setPadding(dp(4), dp(20), dp(4), dp(8));
        return t;
    }
    private LinearLayout card(View... kids) {
        LinearLayout c = Ui.column(this);
        c.setBackground(Ui.bg(Theme.SURFACE, 18, this)); c.setPadding(dp(16), dp(14), dp(16), dp(14));
        for (View k : kids) c.addView(k);
        return c;
    }
    private View line(String k, String v) {
        LinearLayout row = Ui.row(this); row.setPadding(0, dp(4), 0, dp(4));
        // The key takes width 0 with weight 1, absorbing spare space and pushing the end-aligned
        // value to the right edge.
        row.addView(Ui.text(this, k, 13f, Theme.SUB), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView tv = Ui.raw(this, v, 13f, Theme.TEXT); tv.setGravity(Gravity.END);
        row.addView(tv);
        return row;
    }
    private View text(String s) {
        TextView t = Ui.raw(this, s, 13f, Theme.TEXT); t.setPadding(0, dp(6), 0, dp(2));
        t.setLineSpacing(dp(3), 1f); return t;
    }
    private View button(String label, Runnable action) {
        TextView b = Ui.text(this, label, 13f, 0xFF06110D); b.setGravity(Gravity.CENTER);
        b.setPadding(dp(18), dp(10), dp(18), dp(10)); b.setBackground(Ui.pill(Theme.ACCENT, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.topMargin = dp(12); b.setLayoutParams(lp);
        b.setOnClickListener(v -> action.run()); return b;
    }
    private int dp(int v) { return Ui.dp(this, v); }
}
