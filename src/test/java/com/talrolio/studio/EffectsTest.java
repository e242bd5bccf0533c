/*
 * Exercises the equalizer and sound-effects screens under Robolectric through two channels: the
 * gain curve, read by calling the private curveAt by reflection, and the "swar" preferences.
 * EqualizerActivity.PRESET carries a preset index into the equalizer screen. The tests check that
 * opening the screen applies that preset and sets PRESET back to -1, whether or not a song is
 * playing.
 */
package com.talrolio.studio;

import static com.talrolio.studio.Phone.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.widget.Switch;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    @Before public void setUp() throws Exception {
        Phone.reset();
        Phone.library();
    }



    /**
     * No song is played here, so there is no audio session. Preset 3 (Rock, +5 dB at 31 Hz) must
     * still shape the curve, and the hand-off must still be used up.
     */
    @Test public void withoutASessionTheScreenSaysSoAndStillTakesTheHandedPreset() throws Exception {
        EqualizerActivity.PRESET = 3;
        EqualizerActivity a = Phone.open(EqualizerActivity.class);
        assertTrue(Phone.texts(root(a)).contains("No active audio session — start a song first"));
        assertEquals(5, curve(a, 31), 1e-9);
        assertEquals(-1, EqualizerActivity.PRESET);
    }

    /** The curve's gain in dB at hz, as apply() hands it to each device band by its centre. */
    private static double curve(EqualizerActivity a, double hz) throws Exception {
        // curveAt is private, so it is fetched by reflection and made accessible. The boxed Double
        // it returns is unboxed for the delta comparisons.
        Method m = EqualizerActivity.class.getDeclaredMethod("curveAt", double.class);
        m.setAccessible(true);
        return (Double) m.invoke(a, hz);
    }

    @Test public void slidersAndPresetsShapeTheCurveForTheSessionsEqualizer() throws Exception {
        Phone.play(0);
        EqualizerActivity a = Phone.open(EqualizerActivity.class);
        // A real Equalizer on the playing session's id gives the hardware band count, so the
        // expected status line matches whatever the runtime reports.
        short bands = new Equalizer(0, PlaybackService.get().sessionId()).getNumberOfBands();
        assertTrue(Phone.texts(root(a)).contains("Live · 10 bands · device has " + bands + " hardware bands"));
        Phone.tap(root(a), "Bass");
        assertTrue(Phone.texts(root(a)).contains("Preset: Bass"));
        // Edges hold the end bands; between bands the gain follows log frequency.
        assertEquals(8, curve(a, 20), 1e-9);
        assertEquals(-4, curve(a, 20_000), 1e-9);
        // The square root of 125 × 250 lies halfway between those two bands in log frequency, so
        // the gain there is the mean of the two bands' gains.
        assertEquals(5, curve(a, Math.sqrt(125 * 250)), 1e-9);
        Phone.tap(root(a), "Reset to flat");
        assertEquals(0, curve(a, 60), 1e-9);
        // Dragging the 1 kHz slider to its top sets +12 dB there.
        VerticalSlider kHz = Phone.all(root(a), VerticalSlider.class).get(5);
        // A down event at y 0 lies above the track's top inset, so the slider computes more than
        // +12 and clamps to +12. With the other bands flat, halfway to 2 kHz gives (12 + 0) / 2 =
        // 6.
        kHz.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        assertEquals(12, curve(a, 1000), 1e-9);
        assertEquals(6, curve(a, Math.sqrt(1000 * 2000)), 1e-9);
    }

    @Test public void presetHandOffAppliesOnce() throws Exception {
        Phone.play(0);
        EqualizerActivity.PRESET = 3;
        EqualizerActivity a = Phone.open(EqualizerActivity.class);
        // Rock: +5 dB at 31 Hz, -2 dB at 500 Hz.
        assertEquals(5, curve(a, 31), 1e-9);
        assertEquals(-2, curve(a, 500), 1e-9);
        assertEquals(-1, EqualizerActivity.PRESET);
    }

    @Test public void soundEffectsKeepTheSwitchesAndOpenTheEqualizerOnAPreset() {
        SoundActivity a = Phone.open(SoundActivity.class);
        assertTrue(Phone.texts(root(a)).contains("Active · applied to the equalizer"));
        List<Switch> switches = Phone.all(root(a), Switch.class);
        switches.get(0).performClick();
        switches.get(1).performClick();
        switches.get(2).performClick();
        android.content.SharedPreferences p = Phone.app().getSharedPreferences("swar", 0);
        // Each default passed to getBoolean is the opposite of the expected value, so an assertion
        // passes only if the click really stored a value.
        assertFalse(p.getBoolean("effects_on", true));
        assertTrue(p.getBoolean("earphone_adapt", false));
        assertFalse(p.getBoolean("ear_custom", true));
        // A second screen must read the switch states back from the preferences.
        List<Switch> again = Phone.all(root(Phone.open(SoundActivity.class)), Switch.class);
        assertFalse(again.get(0).isChecked());
        assertTrue(again.get(1).isChecked());
        // Taps still go to the first screen; Mega bass hands over preset 1 and starts the
        // equalizer.
        Phone.tap(root(a), "Mega bass");
        assertEquals(1, EqualizerActivity.PRESET);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(".EqualizerActivity", i.getComponent().getShortClassName());
        Phone.tap(root(a), "More  ›");
        // Pop, picked from the list under More, is preset 4.
        Phone.pick("Pop");
        assertEquals(4, EqualizerActivity.PRESET);
    }
}
