/*
 * Drives PlaybackService under Robolectric and checks its queue, repeat, shuffle, history, saved
 * state and fade behaviour. Each test starts from Phone.reset() and the library from
 * Phone.library(), then starts playback at a queue index with play(i). It advances the clock with
 * Phone.idle so song ends, restarts and fades happen, then reads the service's state back through
 * its getters. Indexes run 0 to 4: index 4 is the last song, since a user next from it wraps to 0.
 */
package com.talrolio.studio;

import static com.talrolio.studio.Phone.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * The library loaded in setUp; assertions compare the service's current song and queue against
     * it by index and by equality.
     */
    private List<Song> songs;

    /**
     * Runs before each test, resetting first and then reading the library, so every test plays
     * from the same library.
     */
    @Before public void setUp() throws Exception {
        Phone.reset();
        songs = Phone.library();
    }

    /** Lets the current song play to its end. */
    private void finish(PlaybackService s) { Phone.idle(s.durationMs() + 50); }

    /**
     * Starting at index 2 plays that song with the whole library as the queue. It also records the
     * song first in HISTORY, reports an audio session other than -1 and posts a foreground
     * notification.
     */
    @Test public void playListStartsTheServiceAndPlaysFromTheIndex() {
        PlaybackService s = play(2);
        assertNotNull(s);
        assertEquals(songs.get(2), s.current());
        assertTrue(s.isPlaying());
        assertEquals(songs.get(2).durationMs, s.durationMs());
        assertTrue(s.sessionId() != -1);
        assertEquals(songs, s.queue());
        assertEquals(songs.get(2), PlaybackService.HISTORY.get(0));
        assertNotNull(shadowOf(s).getLastForegroundNotification());
    }

    /**
     * From index 3, one song end moves to 4 and keeps playing; with repeat off, the next end
     * leaves index 4 paused. cycleRepeat steps the mode 0, 1, 2, 0. At mode 1 the last song's end
     * wraps to 0; at mode 2 song 0 plays again in place and keeps playing.
     */
    @Test public void theEndOfASongFollowsRepeatAndTheEndOfTheQueue() {
        PlaybackService s = play(3);
        finish(s);
        assertEquals(4, s.currentIndex());
        assertTrue(s.isPlaying());
        finish(s);
        // Repeat off: the queue ends on its last song, stopped.
        assertEquals(4, s.currentIndex());
        assertFalse(s.isPlaying());
        s.cycleRepeat();
        assertEquals(1, s.repeatMode());
        // Resumes the paused last song so that its end can be reached again under the new mode.
        s.toggle();
        finish(s);
        assertEquals(0, s.currentIndex());
        s.cycleRepeat();
        assertEquals(2, s.repeatMode());
        finish(s);
        assertEquals(0, s.currentIndex());
        assertTrue(s.isPlaying());
        s.cycleRepeat();
        assertEquals(0, s.repeatMode());
    }

    /**
     * A user next from index 4 wraps to 0, and previous on the first song stays at 0. Early in a
     * song, previous goes back (1 to 0). After 5000 ms of play on index 1, previous keeps index 1
     * and restarts it, so the position is below 1000 ms.
     */
    @Test public void nextByTheUserWrapsAndPreviousDependsOnTheFirstSeconds() {
        PlaybackService s = play(4);
        s.next(true);
        assertEquals(0, s.currentIndex());
        s.previous();
        assertEquals("the first song has none before it", 0, s.currentIndex());
        s.next(true);
        s.previous();
        assertEquals(0, s.currentIndex());
        s.next(true);
        Phone.idle(5000);
        s.previous();
        // Lets pending scheduled work run before the index and position are read.
        Phone.idle(0);
        assertEquals("after three seconds previous restarts the song", 1, s.currentIndex());
        assertTrue("position " + s.positionMs(), s.positionMs() < 1000);
    }

    /**
     * The flag makes the song's end pause on the same index instead of advancing, and it clears
     * itself, so it applies to one song end only.
     */
    @Test public void stopAfterCurrentPausesOnceAtTheEndOfTheSong() {
        PlaybackService s = play(0);
        s.setStopAfterCurrent(true);
        finish(s);
        assertEquals(0, s.currentIndex());
        assertFalse(s.isPlaying());
        assertFalse(s.isStopAfterCurrent());
    }

    /**
     * Shuffle reorders the queue but puts the playing song at index 0 and keeps the same set of
     * songs. Only the flag is checked after turning it off.
     */
    @Test public void shuffleKeepsTheCurrentSongFirstAndEverySong() {
        PlaybackService s = play(3);
        s.toggleShuffle();
        assertTrue(s.isShuffle());
        assertEquals(0, s.currentIndex());
        assertEquals(songs.get(3), s.current());
        assertEquals(new HashSet<>(songs), new HashSet<>(s.queue()));
        s.toggleShuffle();
        assertFalse(s.isShuffle());
    }

    /**
     * Starting at index 1, moveUp(1) brings the current song to 0 and moveDown(0) takes it back to
     * 1. Moving another row and removing row 0 still leaves the same song current. playNext
     * inserts right after the current index, and addToQueue appends at the end.
     */
    @Test public void queueEditsKeepTheCurrentSongCurrent() {
        PlaybackService s = play(1);
        Song cur = s.current();
        s.moveUp(1);
        assertEquals(0, s.currentIndex());
        s.moveDown(0);
        assertEquals(1, s.currentIndex());
        s.moveUp(3);
        s.removeAt(0);
        assertEquals(cur, s.current());
        s.playNext(songs.get(4));
        assertEquals(songs.get(4), s.queue().get(s.currentIndex() + 1));
        s.addToQueue(songs.get(0));
        assertEquals(songs.get(0), s.queue().get(s.queue().size() - 1));
        // Removing the current song moves on to the one in its place and keeps playing.
        Song after = s.queue().get(s.currentIndex() + 1);
        s.removeAt(s.currentIndex());
        assertEquals(after, s.current());
        assertTrue(s.isPlaying());
    }

    /**
     * One user next from index 1 saves history_ids newest first, song 2's id then song 1's. After
     * onDestroy, get() returns null. A RESTORE start then rebuilds the saved queue and current
     * song but leaves playback paused.
     */
    @Test public void historyAndQueueComeBackThroughRestore() throws Exception {
        PlaybackService s = play(1);
        s.next(true);
        assertEquals(songs.get(2).id + "," + songs.get(1).id,
                Phone.app().getSharedPreferences("swar", 0).getString("history_ids", ""));
        s.onDestroy();
        assertNull(PlaybackService.get());
        SongRepository.CACHE = SongRepository.load(Phone.app());
        Phone.app().startService(new Intent(Phone.app(), PlaybackService.class).setAction("com.talrolio.studio.RESTORE"));
        // get() is read only after Phone.services(), the step these tests use to let a started
        // service handle its intent.
        Phone.services();
        PlaybackService restored = PlaybackService.get();
        assertEquals(songs.get(2), restored.current());
        assertEquals(songs, restored.queue());
        assertFalse(restored.isPlaying());
    }

    /**
     * The song keeps playing during the fade and is paused by 3100 ms. In the second case the seek
     * leaves 1000 ms of song 1, so the song ends mid-fade: playback moves on to index 2 and the
     * fade still pauses it.
     */
    @Test public void fadeOutPausesAfterThreeSecondsEvenAcrossASongsEnd() {
        PlaybackService s = play(0);
        s.fadeOutAndPause();
        assertTrue(s.isPlaying());
        Phone.idle(3100);
        assertFalse(s.isPlaying());
        s.next(true);
        s.seekTo(s.durationMs() - 1000);
        s.fadeOutAndPause();
        Phone.idle(3100);
        assertEquals(2, s.currentIndex());
        assertFalse(s.isPlaying());
    }
}
