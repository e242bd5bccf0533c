/*
 * Static helpers that build the plain views and drawables every screen is made of. Labels made by
 * text, light and title pass through Str.t, so they show in the chosen language; raw shows song,
 * album and playlist names as they are. Sizes in these helpers are in sp for text and dp for the
 * rest.
 */
package com.talrolio.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ui {
    private Ui() {}

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(android.view.Gravity.CENTER_VERTICAL);
        return l;
    }

    public static TextView text(Context c, String s, float sp, int colour) { return label(c, Str.t(s), sp, colour, "sans-serif"); }
    public static TextView raw(Context c, String s, float sp, int colour) { return label(c, s, sp, colour, "sans-serif"); }
    public static TextView light(Context c, String s, float sp, int colour) { return label(c, Str.t(s), sp, colour, "sans-serif-light"); }
    public static TextView title(Context c, String s, float sp, int colour) { return label(c, Str.t(s), sp, colour, "sans-serif-medium"); }

    private static TextView label(Context c, String s, float sp, int colour, String family) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(colour);
        t.setTypeface(Typeface.create(family, Typeface.NORMAL));
        return t;
    }

    /** A one-pixel full-width line that carries its own layout params. */
    public static View divider(Context c, int colour) {
        View v = new View(c);
        v.setBackgroundColor(colour);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        return v;
    }

    /** Empty vertical space of the given height in dp. */
    public static View spacer(Context c, int heightDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, heightDp)));
        return v;
    }

    public static void ripple(Context c, View v) {
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.ACCENT_SOFT), null, null));
    }

    public static GradientDrawable pill(int colour, Context c) { return bg(colour, 100, c); }

    public static GradientDrawable bg(int colour, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(colour);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    public static GradientDrawable outline(int fill, int stroke, float strokeDp, float radiusDp, Context c) {
        GradientDrawable g = bg(fill, radiusDp, c);
        g.setStroke(dp(c, strokeDp), stroke);
        return g;
    }

    public static GradientDrawable gradient(int top, int bottom, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** Pads the view by the system bars, so content drawn edge to edge stays clear of them. */
    public static void insets(View v) {
        v.setOnApplyWindowInsetsListener((view, in) -> {
            view.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
                    in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            return in.consumeSystemWindowInsets();
        });
    }

    /** A dialog builder in the current theme's light or dark look. */
    public static AlertDialog.Builder dialog(Context c) {
        return new AlertDialog.Builder(c, Theme.dark ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    public static int dp(Context c, float v) { return Fmt.dp(c, v); }
}
