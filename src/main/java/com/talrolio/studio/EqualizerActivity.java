/*
 * Builds a ten-band graphic equalizer screen with presets and bass boost and virtualizer bars, and
 * drives the platform Equalizer, BassBoost and Virtualizer effects on the playback service's audio
 * session. The shared gains array is the single source of truth: sliders and presets write it, and
 * apply() reads it through curveAt() to set each hardware band by its centre frequency. build()
 * must run before attach(), because attach() writes the status text and the seek bars. Effects are
 * created in attach() on create and resume, and torn down in release() on pause, so every effect
 * call checks for null first.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Real equalizer via {@link Equalizer}, shaped like a consumer graphic
 * equaliser: ten vertical bands you drag, a dB scale on the left, presets
 * that snap every band to a curve.
 *
 * <p>Android's {@link Equalizer} only offers however many bands the codec's
 * effect implementation defines, so the UI keeps ten clean
 * visual bands (31 Hz … 16 kHz) and maps them onto the device's real bands
 * by frequency, interpolating in between.
 */
public class EqualizerActivity extends Activity {

    /** The ten frequencies (Hz) the UI draws. */
    private static final int[] FREQS =
            {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Display labels, index-aligned with FREQS.
     */
    private static final String[] LABELS =
            {"31", "62", "125", "250", "500", "1k", "2k", "4k", "8k", "16k"};

    /** Presets in dB. Order matches {@link #PRESET_NAMES}. */
    private static final int[][] PRESETS = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},            // Flat
            {8, 7, 6, 4, 2, 0, -1, -2, -3, -4},        // Bass
            {-3, -2, 0, 3, 5, 5, 3, 0, -2, -3},        // Vocal
            {5, 4, 2, -1, -2, 0, 2, 4, 5, 5},          // Rock
            {-1, 0, 2, 4, 4, 2, 0, -1, -2, -2},        // Pop
            {3, 2, 1, 2, -1, -1, 0, 1, 2, 3},          // Jazz
    };
    /**
     * Index-aligned with the rows of PRESETS; applyPreset uses the same index for both.
     */
    private static final String[] PRESET_NAMES =
            {"Flat", "Bass", "Vocal", "Rock", "Pop", "Jazz"};

    /** Set from outside to auto-apply a preset on open. */
    public static int PRESET = -1;

    /**
     * Null until attach() succeeds, and again after release(); apply() returns early while it is
     * null.
     */
    private Equalizer eq;
    private BassBoost bass;
    private Virtualizer virtualizer;
    /**
     * Device band limits in millibels from getBandLevelRange(), used in apply() to clamp every
     * level written.
     */
    private short levelMin, levelMax;

    /** Target dB per visual band — what the sliders show. */
    private final int[] gains = new int[10];
    /**
     * Filled by build(); applyPreset() null-checks entries so it can still update gains if no
     * slider exists.
     */
    private final VerticalSlider[] sliders = new VerticalSlider[10];
    private TextView status;
    /**
     * Assigned inside effectRow() by matching its label, then set by attach() to the effect's
     * current strength.
     */
    private SeekBar bassSeek, virtSeek;

    /** Labelled 0..1000 strength bar; remembered as the bass or virtualizer bar by its label. */
    private View effectRow(String label, SeekBar.OnSeekBarChangeListener l, SeekBar target) {
        // The 0..1000 range is passed straight to setStrength(), so (short) p never overflows.
        LinearLayout row = Ui.column(this);
        row.setPadding(0, dp(8), 0, dp(2));
        row.addView(Ui.text(this, label, 13, Theme.SUB));
        SeekBar sb = new SeekBar(this);
        sb.setMax(1000);
        sb.setProgress(0);
        sb.setProgressTintList(ColorStateList.valueOf(Theme.ACCENT));
        sb.setThumbTintList(ColorStateList.valueOf(Theme.ACCENT));
        sb.setProgressBackgroundTintList(ColorStateList.valueOf(Theme.LINE));
        sb.setOnSeekBarChangeListener(l);
        sb.setPadding(dp(16), dp(12), dp(16), dp(12));
        sb.setMinimumHeight(dp(30));
        row.addView(sb);
        // Any label other than "Bass boost" is stored as the virtualizer bar.
        if ("Bass boost".equals(label)) bassSeek = sb;
        else virtSeek = sb;
        return row;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        setContentView(build());
        // onResume() also calls attach(); the release() at its start frees the instances made
        // here, so none pile up.
        attach();
    }

    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        root.setFitsSystemWindows(true);

        // ---- Header ----
        LinearLayout hdr = Ui.row(this);
        hdr.setPadding(dp(12), dp(10), dp(20), dp(4));
        IconView close = new IconView(this);
        close.setKind(IconView.BACK);
        close.setColour(Theme.TEXT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        hdr.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
        hdr.addView(Ui.title(this, "10-band equalizer", 19, Theme.TEXT));
        root.addView(hdr);

        status = Ui.text(this, "Play a song to hear the changes", 12, Theme.SUB);
        status.setPadding(dp(22), 0, dp(20), dp(6));
        root.addView(status);

        // ---- The graphic equaliser: dB scale left, ten vertical bands ----
        LinearLayout eqRow = Ui.row(this);
        eqRow.setPadding(dp(2), dp(10), dp(6), dp(0));
        // -1 is MATCH_PARENT; the band area is fixed at 300 dp tall.
        root.addView(eqRow, new LinearLayout.LayoutParams(-1, dp(300)));

        // dB scale: only +12, 0 and -12 marked.
        LinearLayout scale = Ui.column(this);
        scale.setPadding(0, dp(20), 0, dp(18));
        scale.addView(scaleLabel("+12"));
        // Two equal-weight spacers push "+12" to the top, "0" to the middle and "-12" to the
        // bottom.
        scale.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
        scale.addView(scaleLabel("0"));
        scale.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
        scale.addView(scaleLabel("-12"));
        eqRow.addView(scale, new LinearLayout.LayoutParams(dp(28), -1));

        for (int i = 0; i < 10; i++) {
            final VerticalSlider s = new VerticalSlider(this);
            s.setIndex(i);
            // Sliders start from gains, which is all zeros until a preset or drag changes it.
            s.setDb(gains[i]);
            s.setPalette(Theme.ACCENT, Theme.LINE, Theme.SUB);
            s.setListener(new VerticalSlider.Listener() {
                @Override public void onChanged(int idx, int db) {
                    // The whole curve is re-pushed on each change, because one visual band affects
                    // every hardware band between its neighbours.
                    gains[idx] = db;
                    apply();
                    s.performHapticFeedback(
                            android.view.HapticFeedbackConstants.CLOCK_TICK);
                }
            });
            sliders[i] = s;
            // Zero width with weight 1 splits the row's remaining width evenly among the ten
            // bands.
            eqRow.addView(s, new LinearLayout.LayoutParams(0, -1, 1f));
        }

        // Frequency labels beneath the bands.
        LinearLayout labels = Ui.row(this);
        // A left padding of 30 dp matches the 28 dp scale column plus the row's 2 dp padding, so
        // each label sits under its band.
        labels.setPadding(dp(30), 0, dp(6), dp(6));
        for (int i = 0; i < 10; i++) {
            TextView lb = Ui.text(this, LABELS[i], 10, Theme.SUB);
            lb.setGravity(Gravity.CENTER);
            labels.addView(lb, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        root.addView(labels);

        root.addView(Ui.divider(this, Theme.LINE));

        // ---- Presets ----
        TextView ph = Ui.text(this, "Presets", 13, Theme.SUB);
        ph.setPadding(dp(22), dp(14), dp(20), dp(6));
        root.addView(ph);
        LinearLayout presets = Ui.row(this);
        presets.setPadding(dp(20), 0, dp(20), 6);
        presets.addView(chip("Flat", 0));
        presets.addView(chip("Bass", 1));
        presets.addView(chip("Vocal", 2));
        root.addView(presets);
        LinearLayout presets2 = Ui.row(this);
        presets2.setPadding(dp(20), 0, dp(20), 6);
        presets2.addView(chip("Rock", 3));
        presets2.addView(chip("Pop", 4));
        presets2.addView(chip("Jazz", 5));
        root.addView(presets2);

        LinearLayout presets3 = Ui.row(this);
        presets3.setPadding(dp(20), 0, dp(20), 6);
        presets3.addView(resetChip());
        root.addView(presets3);

        // ---- Extra effects ----
        LinearLayout fx = Ui.column(this);
        fx.setPadding(dp(20), dp(6), dp(20), 0);
        root.addView(fx);
        fx.addView(effectRow("Bass boost", new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // fromUser skips the programmatic setProgress() calls in attach(), so the current
                // strength is not written back to the effect.
                if (fromUser && bass != null)
                    try { bass.setStrength((short) p); } catch (Throwable ignored) { }
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        }, bassSeek));
        fx.addView(effectRow("Virtualizer", new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser && virtualizer != null)
                    try { virtualizer.setStrength((short) p); } catch (Throwable ignored) { }
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        }, virtSeek));

        TextView note = Ui.text(this,
                "Ten bands from 31 Hz to 16 kHz. Your device exposes a fixed "
                        + "set of hardware bands, so the curve is mapped onto "
                        + "them in real time.", 12, Theme.SUB);
        note.setPadding(dp(22), dp(12), dp(22), dp(18));
        root.addView(note);

        // The ScrollView lets the column scroll when it is taller than the screen.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Theme.BG);
        sv.addView(root);
        return sv;
    }

    private TextView scaleLabel(String s) {
        TextView t = Ui.text(this, s, 10, Theme.SUB);
        t.setGravity(Gravity.END);
        return t;
    }

    /**
     * Tapping the chip replaces the whole curve with the PRESETS row at the given index.
     */
    private View chip(String label, final int preset) {
        TextView c = Ui.text(this, label, 13, Theme.TEXT);
        c.setGravity(Gravity.CENTER);
        c.setPadding(dp(18), dp(9), dp(18), dp(9));
        c.setBackground(Ui.pill(Theme.SURFACE, this));
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(-2, -2);
        p.setMargins(0, 0, dp(8), 0);
        c.setLayoutParams(p);
        c.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { applyPreset(preset); }
        });
        return c;
    }

    private View resetChip() {
        TextView c = Ui.text(this, "Reset to flat", 13, Theme.ACCENT);
        c.setGravity(Gravity.CENTER);
        c.setPadding(dp(18), dp(9), dp(18), dp(9));
        c.setBackground(Ui.outline(Color.TRANSPARENT, Theme.ACCENT, 1f, 100, this));
        c.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { applyPreset(0); }
        });
        return c;
    }

    /**
     * A session of -1 means either no service or no session; in that case no effects are created.
     */
    private void attach() {
        PlaybackService svc = PlaybackService.get();
        int session = svc == null ? -1 : svc.sessionId();
        if (session == -1) {
            status.setText("No active audio session — start a song first");
            // A handed-over preset is still used up and shown; applyPreset needs no equalizer.
            if (PRESET >= 0) { int p = PRESET; PRESET = -1; applyPreset(p); }
            return;
        }
        try {
            // Frees any previous instances before creating new ones, since attach() runs on both
            // create and resume.
            release();
            boolean on = getSharedPreferences("swar", MODE_PRIVATE)
                    .getBoolean("effects_on", true);
            // Priority 0 is used for all three effects. Only the equalizer follows the
            // "effects_on" preference; bass boost and virtualizer are always enabled.
            eq = new Equalizer(0, session);
            eq.setEnabled(on);
            // range[0] is the minimum and range[1] the maximum level, both in millibels.
            short[] range = eq.getBandLevelRange();
            levelMin = range[0];
            levelMax = range[1];
            // Separate try blocks mean a device without bass boost or virtualizer still keeps a
            // working equalizer.
            try {
                bass = new BassBoost(0, session);
                bass.setEnabled(true);
                if (bassSeek != null) bassSeek.setProgress(bass.getRoundedStrength());
            } catch (Throwable ignored) { }
            try {
                virtualizer = new Virtualizer(0, session);
                virtualizer.setEnabled(true);
                if (virtSeek != null)
                    virtSeek.setProgress(virtualizer.getRoundedStrength());
            } catch (Throwable ignored) { }

            status.setText(on
                    ? "Live · 10 bands · device has "
                            + eq.getNumberOfBands() + " hardware bands"
                    : "DeepField effects are off — enable them on the sound "
                            + "effects screen");

            if (PRESET >= 0) {
                // PRESET is reset before it is applied, so it is used only once and a later
                // onResume() falls back to the current gains.
                int p = PRESET; PRESET = -1;
                applyPreset(p);
            } else {
                apply();
            }
        } catch (Throwable t) {
            status.setText("Equalizer unavailable on this device: "
                    + t.getClass().getSimpleName());
        }
    }

    /** Push the ten-band curve into the hardware equalizer. */
    private void apply() {
        if (eq == null) return;
        try {
            // Each hardware band takes the curve's value at its own centre, so any band count,
            // such as 5 or 8, gets a reading.
            short bands = eq.getNumberOfBands();
            for (short band = 0; band < bands; band++) {
                // getCenterFreq() returns milliHertz; dividing by 1000 gives Hz, so 230000 becomes
                // 230 Hz.
                double hz = eq.getCenterFreq(band) / 1000.0;
                // dB times 100 gives millibels. A 230 Hz band between 125 Hz at 0 dB and 250 Hz at
                // 4 dB has t ≈ 0.88, so it gets 3.52 dB, or 352 mB.
                int db = (int) Math.round(curveAt(hz) * 100);   // millibels
                // Clamping keeps each value within the device's reported range before it is
                // narrowed to short.
                if (db < levelMin) db = levelMin;
                if (db > levelMax) db = levelMax;
                eq.setBandLevel(band, (short) db);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * dB gain at any frequency: linear interpolation between the two nearest
     * UI bands in log-frequency. Below 31 Hz and above 16 kHz it holds the
     * edge band's level.
     */
    private double curveAt(double hz) {
        // Frequencies at or outside the 31 Hz and 16 kHz edges return the edge gain instead of
        // extrapolating.
        if (hz <= FREQS[0]) return gains[0];
        if (hz >= FREQS[9]) return gains[9];
        for (int i = 0; i < FREQS.length - 1; i++) {
            if (hz >= FREQS[i] && hz <= FREQS[i + 1]) {
                // t is the position between the two neighbours on a log scale, 0..1. The bands are
                // an octave apart, so 176 Hz, the geometric middle of 125 and 250, gives t = 0.5.
                double t = (Math.log(hz) - Math.log(FREQS[i]))
                        / (Math.log(FREQS[i + 1]) - Math.log(FREQS[i]));
                return gains[i] + t * (gains[i + 1] - gains[i]);
            }
        }
        // Only a NaN frequency gets here, because every comparison with NaN is false.
        return 0;
    }

    /**
     * index must lie in 0..5. The gains and sliders change even without an equalizer; apply() then
     * does nothing.
     */
    private void applyPreset(int index) {
        int[] p = PRESETS[index];
        for (int i = 0; i < 10; i++) {
            gains[i] = p[i];
            if (sliders[i] != null) sliders[i].setDb(p[i]);
        }
        apply();
        // Replaces the session message set by attach() with the preset name.
        if (status != null) status.setText("Preset: " + PRESET_NAMES[index]);
    }

    private void release() {
        if (bass != null) {
            // Each effect is disabled before it is released, and the field is nulled even if that
            // throws, so later calls skip it.
            try { bass.setEnabled(false); bass.release(); }
            catch (Throwable ignored) { }
            bass = null;
        }
        if (virtualizer != null) {
            try { virtualizer.setEnabled(false); virtualizer.release(); }
            catch (Throwable ignored) { }
            virtualizer = null;
        }
        if (eq != null) {
            try { eq.setEnabled(false); eq.release(); }
            catch (Throwable ignored) { }
            eq = null;
        }
    }

    @Override protected void onResume() { super.onResume(); attach(); }
    /**
     * The effects exist only while this screen is in the foreground; onResume() builds them again.
     */
    @Override protected void onPause() { super.onPause(); release(); }

    private int dp(int v) { return Ui.dp(this, v); }
}
