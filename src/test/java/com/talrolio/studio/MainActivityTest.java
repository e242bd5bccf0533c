/*
 * Robolectric tests that drive MainActivity through the Phone helper. Each test starts from
 * Phone.reset, and most launch the app over the sample in songs.tsv, then wait until
 * SongRepository.CACHE holds its five songs. They find views by visible text or content
 * description, click them, and read back the app's static state: the song cache, PlaybackService's
 * singleton, PlaylistStore, and the SongListActivity and GroupDetailActivity statics. Phone.next
 * reports the screen started last. Service intents only take effect when Phone.services or
 * Phone.until runs them, so a tap that starts playback is followed by one of those before the
 * service is read.
 */
package com.talrolio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * main is the activity under test and root its window's decor view, the tree Phone's finders
     * search; launch sets both, and the tests that skip launch set them themselves.
     */
    private MainActivity main;
    private View root;

    /**
     * Clears the cache, service, favourites, playlists, language, sort mode and art cache held in
     * statics, which every test of the run shares.
     */
    @Before public void setUp() throws Exception { Phone.reset(); }

    /** Launches the app on the sample library. */
    private void launch() throws Exception {
        Phone.sample();
        main = Phone.launch();
        // Phone.launch only waits for the service to exist, and the library loads apart from it,
        // so this also waits for all five sample songs before any row is read.
        Phone.until(() -> SongRepository.CACHE.size() == 5);
        root = main.getWindow().getDecorView();
    }

    /**
     * First visible ListView in tree order. The tests reuse the same reference after switching
     * Library modes, so the one ListView keeps its place while its adapter changes.
     */
    private ListView list() { return Phone.all(root, ListView.class).get(0); }

    private List<String> texts() { return Phone.texts(root); }

    /**
     * No Phone.grant here, so setup asks for the audio permission instead of loading.
     */
    @Test public void refusedPermissionShowsTheLibraryAccessDialog() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_MEDIA_AUDIO));
        // One result per requested permission, all denied, matching the order they were asked in.
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(11, asked, denied);
        assertEquals("Library access needed", shadowOf(Phone.alert()).getTitle().toString());
        // Nothing may be loaded once access is refused.
        assertTrue(SongRepository.CACHE.isEmpty());
    }

    @Test public void theCachedLibraryIsShownWhileMediaStoreLoads() throws Exception {
        new LibraryCache(Phone.app()).write(java.util.Collections.singletonList(
                new Song(9, "Cached", "Ravi", "", 1000, 0, "content://media/external/audio/media/9", 1, "Other")));
        // A gate of one blocks every Phone.Media query until countDown, so the MediaStore load
        // cannot finish while the cached list is checked.
        Phone.Media.gate = new CountDownLatch(1);
        // Values in the provider's column order: id, title, artist, album, duration, album id,
        // date added, path. The cursor copies only as many as the projection names.
        Phone.Media.row = new Object[]{1L, "Fresh", "Asha", "Rain", 1000L, 1L, 5L, "/music/Rain/fresh.mp3"};
        // Registers Phone.Media under the authority media, so MediaStore queries in this test
        // reach it.
        Robolectric.setupContentProvider(Phone.Media.class, "media");
        Phone.grant();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The provider is still blocked, so whatever arrives here can only come from the cache
        // file.
        Phone.until(() -> !SongRepository.CACHE.isEmpty());
        assertEquals("Cached", SongRepository.CACHE.get(0).title);
        assertTrue(Phone.texts(main.getWindow().getDecorView()).contains("Cached"));
        Phone.Media.gate.countDown();
        // Once the gate opens, the fresh row replaces the cached one. The check after it shows the
        // file on disk was rewritten as well.
        Phone.until(() -> "Fresh".equals(SongRepository.CACHE.get(0).title));
        assertEquals("Fresh", new LibraryCache(Phone.app()).read().get(0).title);
    }

    @Test public void homeActionsPlayAndOpenTheirScreens() throws Exception {
        launch();
        Phone.tap(root, "Play all");
        // Play all only queues a service intent; this creates PlaybackService from it.
        Phone.services();
        PlaybackService s = PlaybackService.get();
        assertEquals("Evening Raga", s.current().title);
        assertTrue(s.isPlaying());
        Phone.tap(root, "Shuffle");
        assertTrue(s.isShuffle());
        // Each of these taps starts a screen, and Phone.next takes it off the list of started
        // activities.
        Phone.tap(root, "Equalizer");
        assertEquals(".EqualizerActivity", Phone.next(main));
        Phone.tap(root, "Sleep");
        assertEquals(".SleepActivity", Phone.next(main));
        // Home shows what plays when it is shown again.
        Phone.tap(root, "Library");
        Phone.tap(root, "Home");
        List<String> t = texts();
        // The current title must sit above Play all and appear again below the Recently played
        // heading.
        assertTrue(t.toString(), t.indexOf(s.current().title) < t.indexOf("Play all"));
        assertTrue(t.toString(), t.lastIndexOf(s.current().title) > t.indexOf("Recently played"));
        // skip(1) takes the second See all on Home. The asserts after it show that this one opens
        // Recently added.
        View seeAll = Phone.all(root, android.widget.TextView.class).stream()
                .filter(v -> "See all".contentEquals(v.getText())).skip(1).findFirst().get();
        seeAll.performClick();
        assertEquals(".SongListActivity", Phone.next(main));
        assertEquals("Recently added", SongListActivity.TITLE);
        // Phone.song gives each later song a newer date added, so Short Jingle, added last, leads
        // this list.
        assertEquals("Short Jingle", SongListActivity.SONGS.get(0).title);
    }

    @Test public void playlistsOpenAndLongPressRenamesOrDeletes() throws Exception {
        // The provider numbers the sample's songs from 1.
        Phone.app().getSharedPreferences("swar", 0).edit().putString("playlists", "Mix|1;;Road|").commit();
        // Playlists are stored before launch so the app reads them at start. The asserts show that
        // Mix holds one song.
        launch();
        Phone.tap(root, "Mix");
        assertEquals(".SongListActivity", Phone.next(main));
        assertEquals(1, SongListActivity.SONGS.size());
        // The long press goes to the row, two parents above the text view with the name.
        View road = (View) Phone.find(root, "Road").getParent().getParent();
        road.performLongClick();
        Phone.pick("Rename playlist");
        ((EditText) shadowOf(Phone.alert()).getView()).setText("Drive");
        Phone.confirm();
        // The renamed playlist keeps index 1, after Mix.
        assertEquals("Drive", PlaylistStore.LIST.get(1).name);
        ((View) Phone.find(root, "Drive").getParent().getParent()).performLongClick();
        Phone.pick("Delete playlist");
        Phone.confirm();
        // Only Mix is left.
        assertEquals(1, PlaylistStore.LIST.size());
        assertFalse(texts().contains("Drive"));
    }

    @Test public void libraryModesSortAndPlay() throws Exception {
        launch();
        Phone.tap(root, "Library");
        // Songs is the mode on first open, and its label carries the selected colour.
        assertEquals(0xFF06110D, Phone.find(root, "Songs").getCurrentTextColor());
        ListView list = list();
        assertEquals("Evening Raga", ((Song) list.getAdapter().getItem(0)).title);
        Phone.all(root, IconView.class).stream().filter(v -> "Sort".contentEquals(v.getContentDescription()))
                .findFirst().get().performClick();
        // Newest first stores sort mode 2 and reorders the same adapter. Short Jingle, the last
        // song added, moves to the top.
        Phone.pick("By time added (newest first)");
        assertEquals(2, Phone.app().getSharedPreferences("swar", 0).getInt("sort_mode", 0));
        assertEquals("Short Jingle", ((Song) list.getAdapter().getItem(0)).title);
        // With nothing current, Home's card shows the song that its play button plays.
        Phone.tap(root, "Home");
        List<String> t = texts();
        // The text right after the CONTINUE LISTENING heading is the card's song.
        assertEquals("Short Jingle", t.get(t.indexOf("CONTINUE LISTENING") + 1));
        // The first TransportButton in tree order is the card's play button. It must play the song
        // the card shows.
        Phone.all(root, TransportButton.class).get(0).performClick();
        Phone.services();
        assertEquals("Short Jingle", PlaybackService.get().current().title);
        Phone.tap(root, "Library");
        // Row 1 under newest first is Morning Light.
        shadowOf(list).performItemClick(1);
        Phone.services();
        assertEquals("Morning Light", PlaybackService.get().current().title);
        Phone.tap(root, "Albums");
        // The sample's songs span three albums.
        assertEquals(3, list.getAdapter().getCount());
        Phone.tap(root, "Folders");
        // The first folder row is Classical, holding three songs.
        shadowOf(list).performItemClick(0);
        assertEquals(".GroupDetailActivity", Phone.next(main));
        assertEquals("Classical", GroupDetailActivity.NAME);
        assertEquals(3, GroupDetailActivity.SONGS.size());
    }

    @Test public void anEmptyLibraryOffersTheScan() throws Exception {
        // No sample is put in the provider, so the Library tab has no rows and offers the scan
        // instead.
        main = Phone.launch();
        root = main.getWindow().getDecorView();
        Phone.tap(root, "Library");
        Phone.tap(root, "Scan for music");
        assertEquals(".ScanActivity", Phone.next(main));
    }

    @Test public void longPressSelectsRowsForPlaylistQueueAndDelete() throws Exception {
        launch();
        Phone.tap(root, "Library");
        ListView list = list();
        // A long press on row 0 starts selection. After that, a click on row 1 adds it rather than
        // playing it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);
        assertTrue(texts().contains("2 selected"));
        // getView renders the row afresh, so its background shows the selection state: ACCENT_SOFT
        // when selected.
        View row0 = list.getAdapter().getView(0, null, list);
        assertEquals(Theme.ACCENT_SOFT, ((ColorDrawable) row0.getBackground()).getColor());
        // Clicking row 1 again deselects it, leaving no background or a transparent one. The next
        // click selects it once more, so two rows are selected.
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);
        View row1 = list.getAdapter().getView(1, null, list);
        assertTrue(row1.getBackground() == null || ((ColorDrawable) row1.getBackground()).getColor() == 0);
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);

        Phone.tap(root, "Playlist");
        Phone.pick("+ New playlist");
        // The new playlist takes both selected ids, and selection mode ends.
        assertEquals("New playlist", PlaylistStore.LIST.get(0).name);
        assertEquals(2, PlaylistStore.LIST.get(0).ids.size());
        assertFalse(texts().contains("2 selected"));

        // One song is played so the queue exists. Queuing the one long-pressed row then brings it
        // to two.
        PlaybackService.playList(main, SongRepository.CACHE.subList(4, 5), 0);
        Phone.services();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Phone.tap(root, "Queue");
        assertEquals(2, PlaybackService.get().queue().size());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);
        Phone.tap(root, "Delete");
        Phone.confirm();
        // Two of the five songs are gone from the cache. load re-reads the provider, showing they
        // left it too.
        assertEquals(3, SongRepository.CACHE.size());
        assertEquals(3, SongRepository.load(Phone.app()).size());
        // A song the provider no longer holds stays, and the failure is told.
        Song gone = (Song) list.getAdapter().getItem(0);
        // The row is removed from the provider behind the app's back, so the app's own delete has
        // nothing to remove.
        Phone.app().getContentResolver().delete(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, gone.id), null, null);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Phone.tap(root, "Delete");
        Phone.confirm();
        assertEquals("Could not delete 1 of 1 songs", ShadowToast.getTextOfLatestToast());
        assertTrue(SongRepository.CACHE.contains(gone));
    }

    @Test public void searchTabFindsSongsGroupsAndPlaylists() throws Exception {
        launch();
        Phone.tap(root, "Search");
        EditText field = Phone.all(root, EditText.class).get(0);
        // The search runs as the text changes, with no submit.
        field.setText("raga");
        List<String> t = texts();
        assertTrue(t.toString(), t.contains("Ragas at Dusk"));
        assertFalse(t.toString(), t.stream().anyMatch(x -> x.startsWith("No songs match")));
        ListView hits = Phone.all(root, ListView.class).get(0);
        assertEquals("a title and an album match", 2, hits.getAdapter().getCount());
        shadowOf(hits).performItemClick(0);
        Phone.services();
        assertEquals("Evening Raga", PlaybackService.get().current().title);
        // Asha matches two songs and also brings up the artist row Asha Kale.
        field.setText("Asha");
        assertEquals(2, hits.getAdapter().getCount());
        assertTrue(texts().contains("Asha Kale"));
        field.setText("zzz");
        // The empty message quotes the query in curly quotes.
        assertTrue(texts().contains("No songs match “zzz”"));
    }

    @Test public void settingsTabPicksThemeLanguageAndOpensRows() throws Exception {
        launch();
        Phone.tap(root, "Settings");
        // Each settings row starts its own screen, read back with Phone.next.
        Phone.tap(root, "Sound effects");
        assertEquals(".SoundActivity", Phone.next(main));
        Phone.tap(root, "Scan library");
        assertEquals(".ScanActivity", Phone.next(main));
        Phone.tap(root, "Diagnostics");
        assertEquals(".DiagnosticsActivity", Phone.next(main));
        Phone.tap(root, "Favorites");
        assertEquals(".SongListActivity", Phone.next(main));
        // A history entry is added first so that clearing it can be seen.
        PlaybackService.HISTORY.add(SongRepository.CACHE.get(0));
        Phone.tap(root, "Clear listening history");
        assertTrue(PlaybackService.HISTORY.isEmpty());
        Phone.tap(root, "Appearance");
        Phone.pick("Light");
        assertEquals(Theme.MODE_LIGHT, Theme.mode(main));
        Phone.tap(root, "Language");
        // Picking Marathi stores mr and switches Str's translations at once.
        Phone.pick("मराठी");
        assertEquals("mr", Phone.app().getSharedPreferences("swar", 0).getString("language", ""));
        assertEquals("गाणी", Str.t("Songs"));
        // A fresh MainActivity is built to read the translated Home. The first activity is not
        // checked again.
        View mr = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        List<String> home = Phone.texts(mr);
        assertTrue(home.toString(), home.contains(Str.t("Continue listening")) && home.contains(Str.t("Nothing playing")));
        Phone.tap(mr, Str.t("Settings"));
        // The section heading and the row both read it.
        assertEquals(2, Phone.texts(mr).stream().filter(Str.t("Appearance")::equals).count());
    }

    @Test public void miniPlayerShowsPlaysAndOpensNowPlayingAndQueue() throws Exception {
        launch();
        // With nothing playing, the mini player shows this prompt.
        assertTrue(texts().contains("Tap play to start"));
        // reduce keeps the last Play button in tree order, the mini player's; the first one
        // belongs to the Home card.
        TransportButton play = Phone.all(root, TransportButton.class).stream()
                .filter(b -> "Play".contentEquals(b.getContentDescription())).reduce((a, b) -> b).get();
        play.performClick();
        Phone.services();
        // Idling lets the UI catch up with the service before the label is read.
        Phone.idle(300);
        PlaybackService s = PlaybackService.get();
        assertTrue(s.isPlaying());
        assertEquals("Pause", play.getContentDescription());
        assertTrue(texts().contains(s.current().title));
        // There is no Phone.services call, so the pause must reach the running service without a
        // queued start intent.
        play.performClick();
        assertFalse(s.isPlaying());
        Phone.all(root, TransportButton.class).stream().filter(b -> "Next".contentEquals(b.getContentDescription()))
                .reduce((a, b) -> b).get().performClick();
        assertEquals(1, s.currentIndex());
        // The mini player bar is the button's parent: a tap opens Now Playing and a long press
        // shows a dialog.
        View bar = (View) play.getParent();
        bar.performClick();
        assertEquals(".NowPlayingActivity", Phone.next(main));
        bar.performLongClick();
        assertTrue(Phone.dialog().isShowing());
    }

    @Test @Config(qualifiers = "w800dp-h1280dp")
    public void wideScreensShowTheNowPlayingPanel() throws Exception {
        launch();
        List<TransportButton> buttons = Phone.all(root, TransportButton.class);
        // On this width the last three TransportButtons are the panel's. The asserts show their
        // order: previous, play, next.
        TransportButton panelPlay = buttons.get(buttons.size() - 2);
        panelPlay.performClick();
        Phone.services();
        Phone.idle(300);
        String title = PlaybackService.get().current().title;
        // The title shows at least twice: once in the panel and once elsewhere.
        assertTrue(texts().stream().filter(title::equals).count() >= 2);
        buttons.get(buttons.size() - 1).performClick();
        assertEquals(1, PlaybackService.get().currentIndex());
        buttons.get(buttons.size() - 3).performClick();
        assertEquals(0, PlaybackService.get().currentIndex());
        View hero = (View) Phone.find(root, title).getParent().getParent().getParent();
        // Expected width 420 dp: the 800 dp window less 340 and 40 dp.
        assertEquals(Ui.dp(main, 800 - 340 - 40), hero.getLayoutParams().width);
    }

    /** Flings across the window from x0 to x1 at the height of y. */
    private void fling(float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        // A down then an up 50 ms later, with no moves between. The y changes by only 10 px, so
        // the gesture reads as horizontal.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y + 10, 0));
        Phone.idle(300);
    }

    @Test public void aFlingMovesBetweenTabsWithoutClickingARow() throws Exception {
        launch();
        Phone.tap(root, "Library");
        // Idling lays out the list so its first row has a place in the window.
        Phone.idle(0);
        int[] at = new int[2];
        list().getChildAt(0).getLocationInWindow(at);
        // A right-to-left fling starting on a row moves on to Search. It must not count as a row
        // click, so nothing plays even though the service exists.
        fling(300, 20, at[1] + 10);
        assertTrue(texts().contains("Type to search your library"));
        assertEquals(null, PlaybackService.get().current());
        // Flinging back, left to right, returns to Library, whose mode tabs include Albums.
        fling(20, 300, at[1] + 10);
        assertTrue(texts().contains("Albums"));
    }

    private static Intent shortcut(String name) {
        // Shortcut actions are this prefix plus the shortcut's name.
        return new Intent(Phone.app(), MainActivity.class).setAction("com.talrolio.studio.SHORTCUT_" + name);
    }

    @Test public void appShortcutsShuffleFromAColdStartAndOpenSearchAndEqualizer() throws Exception {
        Phone.sample();
        Phone.grant();
        // The app is not running: the library plays once it has loaded.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shortcut("SHUFFLE")).setup();
        // The shuffle waits for the library to load, so this polls until the service plays.
        Phone.until(() -> PlaybackService.get() != null && PlaybackService.get().isPlaying());
        // All five sample songs are queued.
        assertEquals(5, PlaybackService.get().queue().size());
        // newIntent reaches the activity already running.
        c.newIntent(shortcut("SEARCH"));
        assertEquals(1, Phone.all(c.get().getWindow().getDecorView(), EditText.class).size());
        c.newIntent(shortcut("EQUALIZER"));
        assertEquals(".EqualizerActivity", shadowOf(c.get()).getNextStartedActivity().getComponent().getShortClassName());
        // A second shuffle on the running app still leaves the service shuffling and playing.
        c.newIntent(shortcut("SHUFFLE"));
        assertTrue(PlaybackService.get().isShuffle());
        assertTrue(PlaybackService.get().isPlaying());
        assertNotNull(PlaybackService.get().current());
    }
}
