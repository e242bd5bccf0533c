/*
 * Shows a dark splash with a logo icon, a "Music" wordmark and a letter-spaced tagline, then after
 * a fixed delay opens MainActivity with a fade and finishes itself. The delay is a post on a
 * main-thread Handler, which onDestroy clears so that a splash destroyed early never launches
 * MainActivity.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;

/** Launch splash shown before MainActivity. */
public class SplashActivity extends Activity {

    /**
     * This is the delay, in milliseconds, before moving on to MainActivity.
     */
    private static final long DURATION_MS = 620;
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        // The bars use the same fixed dark colour as the background, not Theme.BG.
        getWindow().setStatusBarColor(Theme.DARK_BG);
        getWindow().setNavigationBarColor(Theme.DARK_BG);

        LinearLayout content = Ui.column(this);
        content.setBackgroundColor(Theme.DARK_BG);
        content.setGravity(Gravity.CENTER);

        IconView logo = new IconView(this);
        logo.setKind(IconView.NOTE);
        logo.setColour(Theme.ACCENT);
        content.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(64)));

        // "Music" wordmark.
        android.widget.TextView wm = Ui.light(this, "Music", 30, Theme.DARK_TEXT);
        wm.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(-2, -2);
        wl.topMargin = dp(14);
        content.addView(wm, wl);

        android.widget.TextView tag = Ui.text(this, "PROFESSIONAL", 11, Theme.DARK_SUB);
        tag.setGravity(Gravity.CENTER);
        // 0.24 em of letter spacing spreads out the uppercase tagline.
        tag.setLetterSpacing(0.24f);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        tl.topMargin = dp(6);
        content.addView(tag, tl);

        setContentView(content);
        handler.postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            // Called right after startActivity, so the fade replaces the default transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing removes the splash from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }, DURATION_MS);
    }

    /**
     * Passing null removes every pending callback, cancelling the launch if the splash is
     * destroyed within DURATION_MS.
     */
    @Override protected void onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); }
    private int dp(int v) { return Ui.dp(this, v); }
}
