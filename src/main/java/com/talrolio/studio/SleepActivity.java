/*
 * Runs a sleep countdown on screen and, when it reaches zero, asks the playback service to fade
 * out and pause if something is playing. The slider picks a duration in five-minute steps while
 * the timer is idle; toggleTimer stores an absolute end time and starts a once-per-second tick on
 * the main-thread handler. Each tick recomputes the remaining time from the clock and reposts
 * itself until the end time passes, and onDestroy removes the pending tick so the countdown ends
 * with the screen. A separate row toggles the service's stop-after-current-song flag.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/** Sleep timer — digital countdown that fades out and pauses playback when it elapses. */
public class SleepActivity extends Activity {

    /**
     * Bound to the main looper so tick runs on the UI thread and may update the views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView clock;
    private TextView caption;
    private SeekBar slider;
    private LinearLayout startButton;
    private TextView startLabel;

    /**
     * Chosen duration in minutes; the slider only changes it while no countdown is running.
     */
    private int minutes = 60;
    /**
     * Absolute wall-clock end time in milliseconds, set when the timer starts and only meaningful
     * while running is true.
     */
    private long endAt;
    /**
     * True between a start and either a manual stop or the countdown reaching zero; it also locks
     * the slider.
     */
    private boolean running;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        setContentView(build());
    }

    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        root.setFitsSystemWindows(true);

        // Header: back arrow + title
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(12), dp(10), dp(20), dp(6));
        IconView back = new IconView(this);
        back.setKind(IconView.BACK);
        back.setColour(Theme.TEXT);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        top.addView(Ui.title(this, "Sleep mode", 19, Theme.TEXT));
        root.addView(top);

        root.addView(Ui.spacer(this, 24));

        // Countdown view; its time text shows the remaining minutes
        CountdownView ring = new CountdownView(this);
        // Keeps the countdown view's own time text so the slider, toggle and tick can write into
        // it.
        clock = ring.time;
        clock.setText(minutes + ":00");
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(dp(240), dp(240));
        rp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(ring, rp);

        caption = Ui.text(this, "Music will stop when countdown ends", 14, Theme.SUB);
        caption.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = dp(20);
        root.addView(caption, cp);

        root.addView(Ui.spacer(this, 28));

        // Minutes slider (5..120)
        slider = new SeekBar(this);
        slider.setMax(23);                       // 0..23 -> 5..120 step 5
        slider.setPadding(dp(16), dp(12), dp(16), dp(12));
        slider.setMinimumHeight(dp(32));
        slider.setProgress(11);                  // 60 minutes
        slider.setProgressTintList(ColorStateList.valueOf(Theme.ACCENT));
        slider.setThumbTintList(ColorStateList.valueOf(Theme.ACCENT));
        slider.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFE2E2E6));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser && !running) {
                    // Maps progress to minutes in steps of five: p = 0 gives 5, p = 23 gives 120;
                    // programmatic changes are ignored because fromUser is false.
                    minutes = (p + 1) * 5;
                    clock.setText(minutes + ":00");
                }
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.setMargins(dp(20), 0, dp(20), 0);
        root.addView(slider, sp);

        // Scale labels: 5, 60, 120
        LinearLayout labels = Ui.row(this);
        labels.setPadding(dp(24), 0, dp(24), 0);
        labels.addView(Ui.text(this, "5", 12, Theme.SUB), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView t60 = Ui.text(this, "60", 12, Theme.SUB);
        t60.setGravity(Gravity.CENTER);
        labels.addView(t60, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView t120 = Ui.text(this, "120", 12, Theme.SUB);
        t120.setGravity(Gravity.END);
        labels.addView(t120, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(labels);

        root.addView(Ui.spacer(this, 22));

        // Turn on / off button
        startButton = Ui.row(this);
        startButton.setGravity(Gravity.CENTER);
        // Transparent fill with a thin outline; the label alone carries the accent colour.
        startButton.setBackground(Ui.outline(0x00000000, 0xFFD8D8DC, 1, 100, this));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(52));
        bp.setMargins(dp(20), 0, dp(20), 0);
        startLabel = Ui.text(this, "Turn on", 15, Theme.ACCENT);
        startButton.addView(startLabel);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { toggleTimer(); }
        });
        root.addView(startButton, bp);

        root.addView(Ui.spacer(this, 26));

        // Stop-after-current-song toggle
        root.addView(stopAfterRow());

        root.addView(option("Stop music", "Stop music at the scheduled time", true));
        root.addView(option("Stop music and power off the phone",
                "Stop music at the scheduled time and power off the phone", false));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Theme.BG);
        scroll.addView(root);
        return scroll;
    }

    private View stopAfterRow() {
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(20), dp(12), dp(20), dp(12));
        row.addView(Ui.text(this, "Stop after this song", 15, Theme.TEXT),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // Starts from the service's flag, which outlives this screen.
        PlaybackService current = PlaybackService.get();
        boolean stopping = current != null && current.isStopAfterCurrent();
        final TextView state = Ui.text(this, stopping ? "On" : "Off", 12, stopping ? Theme.ACCENT : Theme.SUB);
        row.addView(state);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Without a running service the tap does nothing and the label stays as it is.
            PlaybackService svc = PlaybackService.get();
            if (svc == null) return;
            // Flips the service's current flag rather than this row's label, so the service value
            // decides the new state.
            boolean on = !svc.isStopAfterCurrent();
            svc.setStopAfterCurrent(on);
            state.setText(on ? "On" : "Off");
            state.setTextColor(on ? Theme.ACCENT : Theme.SUB);
        }});
        return row;
    }

    private View option(String title, String desc, boolean selected) {
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(20), dp(10), dp(20), dp(10));
        View dot = new View(this);
        // The dot is an outlined circle whose outline uses the accent colour only when selected is
        // true.
        dot.setBackground(Ui.outline(0x00000000, selected ? Theme.ACCENT : 0xFFC9C9CE, 2, 100, this));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(18), dp(18));
        dotLp.setMargins(0, dp(2), dp(16), 0);
        row.addView(dot, dotLp);
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, title, 15, Theme.TEXT));
        TextView d = Ui.text(this, desc, 13, Theme.SUB);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-2, -2);
        vp.setMargins(0, dp(4), 0, 0);
        col.addView(d, vp);
        row.addView(col);
        return row;
    }

    private void toggleTimer() {
        if (running) {
            running = false;
            handler.removeCallbacks(tick);
            startLabel.setText("Turn on");
            clock.setText(minutes + ":00");
            caption.setText("Music will stop when countdown ends");
        } else {
            running = true;
            // The long literal keeps the product in long arithmetic; 60 minutes gives an end
            // 3,600,000 ms from now.
            endAt = System.currentTimeMillis() + minutes * 60_000L;
            startLabel.setText("Turn off");
            // Posting the tick at once updates the clock immediately instead of a second later.
            handler.post(tick);
        }
    }

    // Countdown: when it elapses, pause playback via PlaybackService.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Remaining time is recomputed from the clock on every tick, so late handler callbacks
            // do not accumulate drift.
            long left = endAt - System.currentTimeMillis();
            // The tick returns here without reposting, which ends the loop and resets the controls
            // to the idle state.
            if (left <= 0) {
                running = false;
                startLabel.setText("Turn on");
                clock.setText("0:00");
                caption.setText("Sleep timer finished");
                PlaybackService svc = PlaybackService.get();
                // Fading is only requested when a service exists and is playing, so an idle player
                // is left alone.
                if (svc != null && svc.isPlaying()) svc.fadeOutAndPause();   // fade, then pause
                return;
            }
            // For example 125,400 ms left gives 125 seconds, then m = 2 and s = 5, displayed as
            // "2:05" with the zero padding below.
            long totalSec = left / 1000;
            long m = totalSec / 60;
            long s = totalSec % 60;
            clock.setText(m + ":" + (s < 10 ? "0" : "") + s);
            // Reposting itself once per second keeps the loop going until the end time passes or
            // the callback is removed.
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removing the pending tick stops it from touching this screen's views after destruction,
        // so leaving the screen cancels the countdown.
        handler.removeCallbacks(tick);
    }

    private int dp(int v) { return Ui.dp(this, v); }
}
