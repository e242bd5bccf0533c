/*
 * Checks the sleep timer, scan and diagnostics screens by opening them over a reset library and
 * advancing Robolectric's clock with Phone.idle. The sleep tests read the countdown from the
 * dial's time text and compare it with the service's play state. The scan test picks a folder in a
 * dialog, starts a scan and waits with Phone.until for SongRepository.CACHE to change. The
 * diagnostics test creates crash files and reads each value as the text that follows its label.
 */
package com.talrolio.studio;

import static com.talrolio.studio.Phone.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sleep timer, the scan and the diagnostics screens. The app's classes are instrumented, so
 * that the timer's System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrolio.studio")
public class ToolsTest {
    private List<Song> songs;

    @Before public void setUp() throws Exception {
        Phone.reset();
        songs = Phone.library();
    }


    /**
     * The dial starts at 60:00 with the slider at 11, and slider 0 sets 5:00. After Turn on and
     * 500 ms the dial reads 4:59 and has been invalidated. Five minutes later it reads 0:00 and
     * shows the finished line. Playback pauses within the next 3500 ms.
     */
    @Test public void sleepTimerCountsDownOnTheDialThenFadesAndPauses() {
        PlaybackService svc = Phone.play(2);
        SleepActivity a = Phone.open(SleepActivity.class);
        CountdownView dial = Phone.all(root(a), CountdownView.class).get(0);
        SeekBar slider = Phone.all(root(a), SeekBar.class).get(0);
        assertEquals("60:00", dial.time.getText().toString());
        assertEquals(11, slider.getProgress());
        // Calls the listener with fromUser true, as a drag would; setProgress would report
        // fromUser false.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 0, true);
        assertEquals("5:00", dial.time.getText().toString());
        // Clears the invalidated mark so the later check counts only redraws made while the timer
        // runs.
        shadowOf(dial).clearWasInvalidated();
        Phone.tap(root(a), "Turn on");
        Phone.idle(500);
        assertEquals("4:59", dial.time.getText().toString());
        assertTrue("the dial is redrawn", shadowOf(dial).wasInvalidated());
        Phone.idle(5 * 60_000);
        assertEquals("0:00", dial.time.getText().toString());
        assertTrue(Phone.texts(root(a)).contains("Sleep timer finished"));
        Phone.idle(3500);
        assertFalse(svc.isPlaying());
    }

    /**
     * After 60.5 s the dial reads 58:59, and Turn off puts it back to 60:00. "Stop after this
     * song" sets the service's flag, and the screen shows On.
     */
    @Test public void sleepTimerTurnsOffAndStopsAfterThisSong() {
        PlaybackService svc = Phone.play(0);
        SleepActivity a = Phone.open(SleepActivity.class);
        CountdownView dial = Phone.all(root(a), CountdownView.class).get(0);
        Phone.tap(root(a), "Turn on");
        Phone.idle(60_500);
        assertEquals("58:59", dial.time.getText().toString());
        Phone.tap(root(a), "Turn off");
        assertEquals("60:00", dial.time.getText().toString());
        Phone.tap(root(a), "Stop after this song");
        assertTrue(svc.isStopAfterCurrent());
        assertTrue(Phone.texts(root(a)).contains("On"));
    }

    /**
     * Item 1 of the folder dialog is saved as Marathi in skip_folders. With the under-60s filter
     * on, the scan keeps 2 songs. Opened again, the screen still skips that folder but the filter
     * switch is on again. Turning it off gives 3 songs, so the skipped folder alone removes 2 of
     * the 5.
     */
    @Test public void scanSkipsChosenFoldersAndShortSongs() throws Exception {
        ScanActivity a = Phone.open(ScanActivity.class);
        assertTrue(Phone.texts(root(a)).contains("None"));
        Phone.tap(root(a), "Select folders to be skipped");
        shadowOf(Phone.alert()).clickOnItem(1);
        Phone.confirm();
        assertEquals("Marathi", Phone.app().getSharedPreferences("swar", 0).getString("skip_folders", ""));
        assertTrue(Phone.texts(root(a)).contains("1 selected"));
        Phone.tap(root(a), "Scan");
        // Waits until the cache no longer holds the 5 songs from setUp.
        Phone.until(() -> SongRepository.CACHE.size() != 5);
        List<String> titles = new ArrayList<>();
        for (Song s : SongRepository.CACHE) titles.add(s.title);
        assertEquals(List.of("Evening Raga", "Morning Light"), titles);
        assertTrue(Phone.texts(root(a)).contains("2 songs found (under 60s hidden)"));
        // The skipped folder is kept; the length filter starts on again.
        ScanActivity again = Phone.open(ScanActivity.class);
        assertTrue(Phone.texts(root(again)).contains("1 selected"));
        Phone.all(root(again), Switch.class).get(0).performClick();
        Phone.tap(root(again), "Scan");
        Phone.until(() -> SongRepository.CACHE.size() == 3);
        assertTrue(Phone.texts(root(again)).contains("3 songs found"));
    }

    /**
     * Two empty files in files/logs give "2 recorded", and Clear logs leaves the folder empty.
     * Each value is read as the text right after its label, so the checks depend on the screen
     * listing each value after its label.
     */
    @Test public void diagnosticsReportLibraryEngineAndCrashLogs() throws Exception {
        PlaybackService svc = Phone.play(0);
        File logs = new File(Phone.app().getFilesDir(), "logs");
        logs.mkdirs();
        new File(logs, "crash-1.txt").createNewFile();
        new File(logs, "crash-2.txt").createNewFile();
        DiagnosticsActivity a = Phone.open(DiagnosticsActivity.class);
        List<String> t = Phone.texts(root(a));
        assertEquals("5", t.get(t.indexOf("Songs") + 1));
        assertEquals("3", t.get(t.indexOf("Albums") + 1));
        assertEquals("2", t.get(t.indexOf("Folders") + 1));
        assertEquals(String.valueOf(svc.sessionId()), t.get(t.indexOf("Audio session") + 1));
        assertTrue(t.get(t.indexOf("Equalizer") + 1).startsWith("available ("));
        assertEquals("2 recorded", t.get(t.indexOf("Crash logs") + 1));
        Phone.tap(root(a), "Clear logs");
        assertEquals(0, logs.listFiles().length);
    }
}
