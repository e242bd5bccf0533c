/*
 * Robolectric tests of the Now Playing screen, the queue sheet and the song menu. Each test resets
 * shared state, puts the five-song sample into the provider and SongRepository.CACHE, and plays it
 * from index 0 through the service, so every screen opens onto a playing queue. Controls are found
 * by content description, and results are read back from the service setUp returned, from
 * Favorites and from PlaylistStore.
 */
package com.talrolio.studio;

import static com.talrolio.studio.Phone.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private List<Song> songs;
    private PlaybackService svc;

    @Before public void setUp() throws Exception {
        Phone.reset();
        songs = Phone.library();
        svc = Phone.play(0);
    }

    /**
     * First visible IconView whose content description is label; fails if there is none.
     */
    private IconView icon(View root, String label) {
        return Phone.all(root, IconView.class).stream().filter(v -> label.contentEquals(v.getContentDescription())).findFirst().get();
    }

    private TransportButton button(View root, String label) {
        return Phone.all(root, TransportButton.class).stream().filter(v -> label.contentEquals(v.getContentDescription())).findFirst().get();
    }

    /**
     * IconView keeps its filled state in a private field, so reflection reads whether the heart is
     * drawn full.
     */
    private static boolean filled(IconView heart) throws Exception {
        java.lang.reflect.Field f = IconView.class.getDeclaredField("filled");
        f.setAccessible(true);
        return f.getBoolean(heart);
    }

    @Test public void showsTheSongAndDrivesTheService() throws Exception {
        NowPlayingActivity a = Phone.open(NowPlayingActivity.class);
        View root = a.getWindow().getDecorView();
        Phone.idle(0);
        List<String> t = Phone.texts(root);
        assertTrue(t.toString(), t.contains("Evening Raga"));
        assertTrue(t.contains("Ravi Iyer"));
        // The song's duration, shown as minutes and seconds.
        assertTrue(t.contains("6:42"));
        button(root, "Pause").performClick();
        assertFalse(svc.isPlaying());
        button(root, "Next").performClick();
        assertEquals(1, svc.currentIndex());
        button(root, "Previous").performClick();
        assertEquals(0, svc.currentIndex());
        icon(root, "Shuffle").performClick();
        assertTrue(svc.isShuffle());
        icon(root, "Repeat").performClick();
        // One tap on Repeat moves the mode from 0 to 1.
        assertEquals(1, svc.repeatMode());
        icon(root, "Favourite").performClick();
        assertTrue(Favorites.is(svc.current().id));
        // The heart follows a change made from the menu.
        icon(root, "More options").performClick();
        Phone.pick("Remove from favorites");
        // Idling lets the screen refresh after the menu closes.
        Phone.idle(600);
        assertFalse(filled(icon(root, "Favourite")));
        SeekBar seek = Phone.all(root, SeekBar.class).get(0);
        // setProgress alone does not seek; the stop-tracking callback does. The window up to 61
        // 000 ms allows for time passing.
        seek.setProgress(60_000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Phone.idle(0);
        assertTrue(svc.positionMs() >= 60_000 && svc.positionMs() < 61_000);
        Phone.tap(root, "Ravi Iyer");
        assertEquals(".GroupDetailActivity", next(a));
        assertEquals("Ravi Iyer", GroupDetailActivity.NAME);
        icon(root, "Share").performClick();
        // Share starts a chooser with no component, so Phone.next returns its action.
        assertEquals(Intent.ACTION_CHOOSER, next(a));
        icon(root, "Play queue").performClick();
        assertTrue(Phone.dialog().isShowing());
        icon(root, "Delete").performClick();
        assertEquals("Delete from device?", shadowOf(Phone.alert()).getTitle().toString());
    }

    @Test public void aSongChangeTintsTheBackdropFromItsArt() {
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Seeds the art cache under song 1's album id with solid red, so the next song's art is
        // red without any file being decoded.
        Art.CACHE.put(songs.get(1).albumId + "@48@0", red);
        NowPlayingActivity a = Phone.open(NowPlayingActivity.class);
        Phone.idle(0);
        View frame = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        int first = ((ColorDrawable) frame.getBackground()).getColor();
        // The first song's backdrop must already differ from this fixed colour.
        assertNotEquals(0xFF0A0C10, first);
        svc.next(true);
        Phone.idle(600);
        int second = ((ColorDrawable) frame.getBackground()).getColor();
        assertNotEquals(first, second);
        // After the skip, the tint comes from the red art, so red outweighs green and blue.
        assertTrue(Color.red(second) > Color.green(second) && Color.red(second) > Color.blue(second));
    }

    @Test @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void aFlingSkipsAndFlingingDownCloses() {
        NowPlayingActivity a = Phone.open(NowPlayingActivity.class);
        View window = a.getWindow().getDecorView();
        Phone.idle(0);
        // Touches go through the window, starting on the artwork.
        View art = Phone.all(window, android.widget.ImageView.class).get(1);
        int[] at = new int[2];
        art.getLocationInWindow(at);
        float x = at[0] + art.getWidth() / 2f, y = at[1] + art.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Actions 0, 2 and 1 are down, move and up. The swipe runs from 100 px right of centre to
        // 100 px left, which skips to song 1.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x + 100, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, 2, x, y + 2, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, 1, x - 100, y + 4, 0));
        assertEquals(1, svc.currentIndex());
        // A downward swipe of 200 px through the art's centre finishes the activity.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, 0, x, y - 100, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, 2, x + 2, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, 1, x + 4, y + 100, 0));
        assertTrue(a.isFinishing());
    }

    @Test public void queueSheetMarksPlaysAndEditsTheQueue() {
        SongListActivity host = Phone.open(SongListActivity.class);
        // Skipping to index 1 makes row 1 the current one.
        svc.next(true);
        QueueSheet.show(host);
        ListView list = Phone.all(Phone.dialog().getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(5, list.getAdapter().getCount());
        // The current row's first child, the title, takes the ACCENT colour.
        TextView current = (TextView) ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
        assertEquals(Theme.ACCENT, current.getCurrentTextColor());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        Phone.pick("Move up");
        // Moving the current song up puts it at index 0, and currentIndex follows it.
        assertEquals(0, svc.currentIndex());
        Phone.idle(300);
        list = Phone.all(Phone.dialog().getWindow().getDecorView(), ListView.class).get(0);
        // Row 4 is the last of five, removed to leave four.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 0);
        Phone.pick("Remove from queue");
        assertEquals(4, svc.queue().size());
        Phone.idle(300);
        list = Phone.all(Phone.dialog().getWindow().getDecorView(), ListView.class).get(0);
        // The queue went [0,1,2,3,4], then [1,0,2,3,4] after the move, then [1,0,2,3] after the
        // removal. Row 3 is therefore song 3, written 4 − 1.
        shadowOf(list).performItemClick(3);
        assertEquals(songs.get(4 - 1), svc.current());
    }

    @Test public void songMenuActions() {
        SongListActivity host = Phone.open(SongListActivity.class);
        Song last = songs.get(4);
        SongMenu.show(host, last);
        Phone.pick("Play next");
        // Play next inserts right after the current song, at index 1.
        assertEquals(last, svc.queue().get(1));
        SongMenu.show(host, last);
        Phone.pick("Add to queue");
        // Play next made the queue six long, so Add to queue appends at index 6.
        assertEquals(last, svc.queue().get(6));
        SongMenu.show(host, last);
        Phone.pick("Add to favorites");
        assertTrue(Favorites.is(last.id));
        SongMenu.show(host, last);
        Phone.pick("Add to playlist");
        Phone.pick("+ New playlist");
        ((EditText) shadowOf(Phone.alert()).getView()).setText("  Jingles ");
        Phone.confirm();
        // The name is stored trimmed.
        assertEquals("Jingles", PlaylistStore.LIST.get(0).name);
        assertTrue(PlaylistStore.LIST.get(0).ids.contains(last.id));
        SongMenu.show(host, last);
        Phone.pick("Song info");
        assertTrue(shadowOf(Phone.alert()).getMessage().toString().contains("Duration: 0:42"));
        SongMenu.show(host, last);
        Phone.pick("Playback speed");
        Phone.pick("1.5x");
        SongMenu.show(host, last);
        Phone.pick("Delete from device");
        Phone.confirm();
        assertEquals("Deleted Short Jingle", ShadowToast.getTextOfLatestToast());
        assertFalse(SongRepository.CACHE.contains(last));
        // The provider refuses a song it no longer holds.
        SongMenu.confirmDelete(host, last);
        Phone.confirm();
        assertEquals("This file cannot be deleted by the app", ShadowToast.getTextOfLatestToast());
    }
}
