/*
 * Builds, entirely in code, a single screen of sound-effect settings: a top bar, a wordmark, a
 * master effects switch, three preset cards, an equalizer entry row and two more switches. Three
 * boolean flags are loaded from the private "swar" preferences in onCreate before the view tree is
 * built, because build seeds each switch from them. Each switch listener then updates its field
 * and writes the same key back. The cards and the "More" dialog pass a preset number to
 * EqualizerActivity through its static PRESET field, set just before that activity is started.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** Sound effects hub — DeepField hero, effect cards, EQ entry, toggles. */
public class SoundActivity extends Activity {

    /**
     * These mirror the "effects_on" and "earphone_adapt" preference keys; they are read in
     * onCreate and rewritten by the switch listeners.
     */
    private boolean effectsOn, earphoneAdapt;
    /**
     * The true initializer is always overwritten in onCreate by the stored "ear_custom" value,
     * which also defaults to true.
     */
    private boolean earCustom = true;
    /**
     * Kept as a field so the master switch listener can rewrite the subtitle under the effects
     * title.
     */
    private android.widget.TextView effectsState;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        // On first run the defaults apply: effects on, earphone adaptation off, ear customization
        // on.
        effectsOn = getSharedPreferences("swar", MODE_PRIVATE).getBoolean("effects_on", true);
        earphoneAdapt = getSharedPreferences("swar", MODE_PRIVATE).getBoolean("earphone_adapt", false);
        earCustom = getSharedPreferences("swar", MODE_PRIVATE).getBoolean("ear_custom", true);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        // Must follow the preference reads, because build passes these fields to setChecked and to
        // the title colour.
        setContentView(build());
    }

    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        Ui.insets(root);

        // top bar
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(12), dp(10), dp(20), dp(6));
        IconView back = new IconView(this);
        back.setKind(IconView.BACK);
        back.setColour(Theme.TEXT);
        // The back arrow only finishes this activity, returning to whatever started it.
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        top.addView(Ui.title(this, "DeepField sound effects", 19, Theme.TEXT));
        root.addView(top);

        // hero wordmark
        LinearLayout hero = Ui.row(this);
        hero.setGravity(Gravity.CENTER);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the full-width row is what lets CENTER
        // gravity centre the wordmark horizontally.
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(-1, -2);
        hl.topMargin = dp(26);
        root.addView(hero, hl);
        android.widget.TextView word = Ui.light(this, "DeepField", 30, Theme.TEXT);
        word.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        hero.addView(word);
        android.widget.TextView tag = Ui.text(this, "Audio Effect", 9, Theme.SUB);
        tag.setPadding(dp(6), dp(2), dp(6), dp(2));
        tag.setBackground(Ui.outline(0, 0xFFC9C9CE, 1, 4, this));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        // A 12dp bottom margin inside a vertically centred row shifts the outlined tag upward
        // relative to the wordmark.
        tl.setMargins(0, 0, 0, dp(12));
        hero.addView(tag, tl);
        android.widget.TextView sub = Ui.text(this,
            "Fine-tuned for depth, warmth and clarity", 14, Theme.SUB);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub);

        // master effects toggle
        LinearLayout eff = Ui.row(this);
        eff.setPadding(dp(20), dp(22), dp(20), dp(6));
        LinearLayout effText = Ui.column(this);
        android.widget.TextView effTitle =
            Ui.text(this, "DeepField sound effects", 16, effectsOn ? Theme.TEXT : Theme.SUB);
        effText.addView(effTitle);
        // The subtitle starts in the stored flag's wording and colour; the switch listener below
        // changes it.
        effectsState = Ui.text(this, effectsOn ? "Active · applied to the equalizer"
                : "Available in earphone mode only", 13, effectsOn ? Theme.ACCENT : Theme.SUB);
        LinearLayout.LayoutParams esl = new LinearLayout.LayoutParams(-2, -2);
        esl.setMargins(0, dp(4), 0, 0);
        effText.addView(effectsState, esl);
        // Zero width with weight 1 gives the text column all the space the switch leaves over.
        eff.addView(effText, new LinearLayout.LayoutParams(0, -2, 1));
        android.widget.Switch eSw = new android.widget.Switch(this);
        eSw.setChecked(effectsOn);
        eSw.setThumbTintList(ColorStateList.valueOf(Theme.ACCENT));
        eSw.setTrackTintList(ColorStateList.valueOf(0x33E8455F));
        // A toggle updates the field, persists it with apply (an asynchronous write) and rewrites
        // the subtitle text and colour; the title colour picked at build time is not touched here.
        // The listener is attached after setChecked, so seeding the initial state does not fire
        // it.
        eSw.setOnCheckedChangeListener((c, on) -> {
            effectsOn = on;
            getSharedPreferences("swar", MODE_PRIVATE).edit().putBoolean("effects_on", on).apply();
            if (effectsState != null) {
                effectsState.setText(on ? "Active · applied to the equalizer"
                                        : "Available in earphone mode only");
                effectsState.setTextColor(on ? Theme.ACCENT : Theme.SUB);
            }
        });
        eff.addView(eSw);
        root.addView(eff);

        // featured row header
        LinearLayout featHead = Ui.row(this);
        featHead.setPadding(dp(20), dp(18), dp(16), dp(6));
        featHead.addView(Ui.text(this, "Featured sound effects", 15, Theme.TEXT),
            new LinearLayout.LayoutParams(0, -2, 1));
        android.widget.TextView more = Ui.text(this, "More  ›", 13, Theme.SUB);
        more.setOnClickListener(v -> showMore());
        featHead.addView(more);
        root.addView(featHead);

        // three effect cards
        LinearLayout cards = Ui.row(this);
        cards.setPadding(dp(20), dp(6), dp(20), dp(8));
        // The last argument of each card is the preset number handed to EqualizerActivity: 3, 1
        // and 2 for these three cards.
        cards.addView(card("Panoramic\nsurround", EffectIcon.SURROUND,
                0xFFE3F0FB, 0xFF7FB2DE, 3));
        cards.addView(card("Mega bass", EffectIcon.BASS,
                0xFFFCE4EF, 0xFFE8455F, 1));
        cards.addView(card("Clear voice", EffectIcon.VOICE,
                0xFFEAF6D8, 0xFF8FBF5E, 2));
        root.addView(cards);

        // arrow rows
        root.addView(row("Equalizer", "Off", true, () ->
            startActivity(new Intent(this, EqualizerActivity.class))));

        // toggles
        root.addView(toggleRow("Earphone adaptation", earphoneAdapt, (c, on) -> {
            // This follows the master switch pattern: the field and the "earphone_adapt" key are
            // kept in step, and no other view reacts.
            earphoneAdapt = on;
            getSharedPreferences("swar", MODE_PRIVATE).edit()
                .putBoolean("earphone_adapt", on).apply();
        }));
        root.addView(toggleRow("Ear-customized sound effects", earCustom, (c, on) -> {
            // Same handling for "ear_custom": the field and the stored key change together.
            earCustom = on;
            getSharedPreferences("swar", MODE_PRIVATE).edit()
                .putBoolean("ear_custom", on).apply();
        }));
        return root;
    }

    /**
     * Builds one tappable card: an 86dp-high coloured swatch holding a 46dp EffectIcon, with a
     * centred caption below. iconKind and iconColour go straight to the EffectIcon.
     */
    private View card(String caption, int iconKind, int topColour, int iconColour, int presetIndex) {
        LinearLayout box = Ui.column(this);
        box.setGravity(Gravity.CENTER);
        box.setOnClickListener(v -> {
            // The static preset is assigned before startActivity, so it is already in place when
            // the equalizer is launched.
            EqualizerActivity.PRESET = presetIndex;
            startActivity(new Intent(this, EqualizerActivity.class));
        });
        LinearLayout swatch = Ui.row(this);
        swatch.setGravity(Gravity.CENTER);
        swatch.setBackgroundColor(topColour);
        EffectIcon icn = new EffectIcon(this);
        icn.setKind(iconKind);
        icn.setColour(iconColour);
        swatch.addView(icn, new LinearLayout.LayoutParams(dp(46), dp(46)));
        box.addView(swatch, new LinearLayout.LayoutParams(-1, dp(86)));
        android.widget.TextView cap = Ui.text(this, caption, 13, Theme.TEXT);
        cap.setGravity(Gravity.CENTER);
        // Two lines leave room for captions that contain a newline, such as "Panoramic\nsurround".
        cap.setMaxLines(2);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
        cl.topMargin = dp(8);
        box.addView(cap, cl);
        // Zero width with weight 1 splits the row equally among the three cards. For example, a
        // 360dp row minus 40dp of padding leaves 320dp, about 106dp per card, and 3dp side margins
        // then leave 6dp between neighbours.
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, -2, 1);
        bl.setMargins(dp(3), 0, dp(3), 0);
        box.setLayoutParams(bl);
        return box;
    }

    /**
     * Builds a title and value row with an optional trailing arrow icon; a tap anywhere on the row
     * runs onTap. The value text is set once here and never updated.
     */
    private View row(String title, String value, boolean arrow, Runnable onTap) {
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(20), dp(14), dp(16), dp(14));
        LinearLayout text = Ui.column(this);
        text.addView(Ui.text(this, title, 16, Theme.TEXT));
        android.widget.TextView v = Ui.text(this, value, 13, Theme.SUB);
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-2, -2);
        vl.setMargins(0, dp(4), 0, 0);
        text.addView(v, vl);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (arrow) {
            IconView a = new IconView(this);
            a.setKind(IconView.CHEVRON);
            a.setColour(0xFFC4C4CC);
            row.addView(a, new LinearLayout.LayoutParams(dp(18), dp(18)));
        }
        // The lambda parameter is v2 because v already names the value TextView in this scope, and
        // Java forbids a lambda parameter from reusing it.
        row.setOnClickListener(v2 -> onTap.run());
        return row;
    }

    /**
     * Builds a labelled switch row whose behaviour comes entirely from the caller's listener. The
     * tint values match the master switch.
     */
    private View toggleRow(String title, boolean on, android.widget.CompoundButton.OnCheckedChangeListener l) {
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(20), dp(12), dp(20), dp(12));
        row.addView(Ui.text(this, title, 16, Theme.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        android.widget.Switch sw = new android.widget.Switch(this);
        sw.setChecked(on);
        sw.setThumbTintList(ColorStateList.valueOf(Theme.ACCENT));
        sw.setTrackTintList(ColorStateList.valueOf(0x33E8455F));
        // Attached after setChecked, so seeding the initial state does not invoke the caller's
        // listener.
        sw.setOnCheckedChangeListener(l);
        row.addView(sw);
        return row;
    }

    /** "More" opens the many curve effects of the equalizer. */
    private void showMore() {
        // names and presets are parallel arrays, and the tapped index which selects both. For
        // example, tapping "Vocal" gives which = 3 and presets[3] = 2, the same number the Clear
        // voice card passes.
        final String[] names = {"Rock", "Pop", "Jazz", "Vocal", "Flat"};
        final int[] presets = {3, 4, 5, 2, 0};
        Ui.dialog(this).setTitle("More sound effects")
            .setItems(names, (d, which) -> {
                EqualizerActivity.PRESET = presets[which];
                startActivity(new Intent(this, EqualizerActivity.class));
            }).show();
    }

    /**
     * Converts density-independent units through Ui.dp; every padding, margin and size in this
     * screen goes through it.
     */
    private int dp(int v) { return Ui.dp(this, v); }
}
