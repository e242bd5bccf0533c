/*
 * Opens the app's screens under Robolectric, setting each screen's input through static fields
 * such as TITLE, SONGS, NAME and GROUPS before Phone.open. The tests drive the screens by typing
 * into filters, clicking list rows, tapping labels and picking dialog choices. Results are read
 * from the visible texts, the list adapter or its row views, the PlaybackService singleton, the
 * next started activity and shared preferences. The row helpers assume a fixed layout: a row's
 * child 0 holds the title as its own first child, and child 1 is a BarsView on the playing track.
 */
package com.talrolio.studio;

import static com.talrolio.studio.Phone.next;
import static com.talrolio.studio.Phone.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private List<Song> songs;

    @Before public void setUp() throws Exception {
        Phone.reset();
        songs = Phone.library();
    }

    /**
     * Takes the first ListView that Phone.all finds under the activity's root.
     */
    private static ListView list(Activity a) { return Phone.all(root(a), ListView.class).get(0); }

    /** The title of the row that the list shows at position i. */
    private static TextView shownTitle(ListView list, int i) {
        // Goes from row i to its first child group and then to that group's first child; the casts
        // throw if the row layout differs. getChildAt counts laid-out children, so i matches the
        // adapter position only while the list is at the top.
        return (TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getChildAt(0);
    }

    /**
     * True when the row's second child is a BarsView, which the tests expect on the playing
     * track's row and nowhere else.
     */
    private static boolean showsBars(ListView list, int i) { return ((ViewGroup) list.getChildAt(i)).getChildAt(1) instanceof BarsView; }

    /**
     * The song at index 0 is playing before the screen opens. The filter " asha ", padded with
     * spaces, narrows 5 songs to 2. Row 1 starts in the plain text colour; clicking it plays a
     * queue of just the 2 filtered songs and turns that title to the accent colour. A long click
     * on row 0 opens a dialog titled with that song.
     */
    @Test public void songListFiltersPlaysAndMarksTheCurrentSong() {
        Phone.play(0);
        SongListActivity.TITLE = "Recently added";
        SongListActivity.SONGS = songs;
        SongListActivity a = Phone.open(SongListActivity.class);
        assertTrue(Phone.texts(root(a)).contains("5 songs"));
        Phone.all(root(a), EditText.class).get(0).setText(" asha ");
        assertTrue(Phone.texts(root(a)).contains("2 songs"));
        ListView list = list(a);
        // Runs pending work before rows are read through getChildAt.
        Phone.idle(0);
        assertEquals(Theme.TEXT, shownTitle(list, 1).getCurrentTextColor());
        shadowOf(list).performItemClick(1);
        Phone.idle(0);
        PlaybackService svc = PlaybackService.get();
        assertEquals("River Song", svc.current().title);
        assertEquals(2, svc.queue().size());
        assertEquals(Theme.ACCENT, shownTitle(list, 1).getCurrentTextColor());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Monsoon Rain", shadowOf(Phone.alert()).getTitle().toString());
    }

    /**
     * Fixes the screen size for the row checks. The song at index 1 plays before the page opens,
     * so the bars must follow what Shuffle, the row click and Play start on this page.
     */
    @Test @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void groupPagePlaysShufflesAndShowsBarsOnThePlayingTrack() {
        // Another artist's song plays when the page opens.
        PlaybackService svc = Phone.play(1);
        // The activity gets the group only through these static fields, since Phone.open takes
        // just the class. Group 1 of artists(songs) must show its artist and "3 songs, 2 albums".
        SongRepository.Group g = SongRepository.artists(songs).get(1);
        GroupDetailActivity.NAME = g.name;
        GroupDetailActivity.SUB = g.sub;
        GroupDetailActivity.ALBUM_ID = g.albumId;
        GroupDetailActivity.SONGS = g.songs;
        GroupDetailActivity a = Phone.open(GroupDetailActivity.class);
        List<String> t = Phone.texts(root(a));
        assertTrue(t.contains("Ravi Iyer"));
        assertTrue(t.contains("3 songs, 2 albums"));
        ListView list = list(a);
        Phone.tap(root(a), "Shuffle");
        Phone.idle(0);
        assertTrue(svc.isShuffle());
        // Shuffle can start on any of the group's songs, so its row is found from the group order.
        // other is 2 when start is 1 and 1 otherwise, so it never equals start.
        int start = g.songs.indexOf(svc.current());
        assertTrue(showsBars(list, start));
        int other = start == 1 ? 2 : 1;
        shadowOf(list).performItemClick(other);
        Phone.idle(0);
        assertTrue(showsBars(list, other));
        assertFalse(showsBars(list, start));
        // Play starts the group's first song, so the bars move to row 0 and leave the clicked row.
        Phone.tap(root(a), "Play");
        Phone.idle(0);
        assertEquals("Evening Raga", svc.current().title);
        assertTrue(showsBars(list, 0));
        assertFalse(showsBars(list, other));
    }

    /**
     * Albums first list Monsoon at the top; choosing "By newest song" in the sort sheet puts Short
     * Jingle first. Typing "o" leaves 2 of the 3 groups and keeps that order, so Monsoon is now
     * row 1. Clicking row 1 opens GroupDetailActivity with NAME set to Monsoon.
     */
    @Test public void browseFiltersSortsAndOpensGroups() {
        BrowseActivity.TITLE = "Albums";
        BrowseActivity.GROUPS = SongRepository.albums(songs);
        BrowseActivity a = Phone.open(BrowseActivity.class);
        assertTrue(Phone.texts(root(a)).contains("3 folders"));
        ListView list = list(a);
        assertEquals("Monsoon", ((SongRepository.Group) list.getAdapter().getItem(0)).name);
        // The sort button is found among IconViews by its content description rather than by a
        // text label.
        Phone.all(root(a), IconView.class).stream().filter(v -> "Sort".contentEquals(v.getContentDescription()))
                .findFirst().get().performClick();
        Phone.pick("By newest song");
        assertEquals("Short Jingle", ((SongRepository.Group) list.getAdapter().getItem(0)).name);
        // The filter keeps the chosen sort.
        Phone.all(root(a), EditText.class).get(0).setText("o");
        assertTrue(Phone.texts(root(a)).contains("2 folders"));
        assertEquals("Short Jingle", ((SongRepository.Group) list.getAdapter().getItem(0)).name);
        shadowOf(list).performItemClick(1);
        assertEquals(".GroupDetailActivity", next(a));
        assertEquals("Monsoon", GroupDetailActivity.NAME);
    }

    /**
     * The hint line shows while the field is empty and is gone once "rain" finds 1 hit. Clicking
     * the hit starts playback of that song, and a long click opens its dialog. A query with no
     * hits shows a line quoting the query in curly quotes.
     */
    @Test public void searchScreenShowsHitsOrTheNoMatchLine() {
        SearchActivity a = Phone.open(SearchActivity.class);
        EditText field = Phone.all(root(a), EditText.class).get(0);
        assertTrue(Phone.texts(root(a)).contains("Type to search your library"));
        field.setText("rain");
        ListView list = list(a);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(Phone.texts(root(a)).contains("Type to search your library"));
        shadowOf(list).performItemClick(0);
        Phone.services();
        assertEquals("Monsoon Rain", PlaybackService.get().current().title);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Monsoon Rain", shadowOf(Phone.alert()).getTitle().toString());
        field.setText("Sitar");
        assertTrue(Phone.texts(root(a)).contains("No songs match “Sitar”"));
    }

    /**
     * Each row tap is checked against the next started activity. Marking one favourite first makes
     * Favorites open SongListActivity titled "My favorites" with 1 song. "Follow system" stores
     * MODE_SYSTEM; the Hindi choice sets Str.language and saves "hi" under language in the swar
     * preferences.
     */
    @Test public void settingsScreenPicksThemeAndLanguageAndOpensRows() {
        SettingsActivity a = Phone.open(SettingsActivity.class);
        Phone.tap(root(a), "Equalizer");
        assertEquals(".EqualizerActivity", next(a));
        Phone.tap(root(a), "Sleep mode");
        assertEquals(".SleepActivity", next(a));
        Phone.tap(root(a), "Scan for songs");
        assertEquals(".ScanActivity", next(a));
        Favorites.toggle(a, songs.get(2).id);
        Phone.tap(root(a), "Favorites");
        assertEquals(".SongListActivity", next(a));
        assertEquals("My favorites", SongListActivity.TITLE);
        assertEquals(1, SongListActivity.SONGS.size());
        Phone.tap(root(a), "Theme");
        Phone.pick("Follow system");
        assertEquals(Theme.MODE_SYSTEM, Theme.mode(a));
        Phone.tap(root(a), "Language");
        Phone.pick("हिन्दी");
        assertEquals("hi", Str.language);
        assertEquals("hi", Phone.app().getSharedPreferences("swar", 0).getString("language", ""));
    }

    /**
     * Opened with SORT_TIME_ADDED, the sheet marks that row: the parent of the Selected icon holds
     * its label. Picking "By artist" reports SORT_ARTIST to the callback and closes the dialog.
     */
    @Test public void sortSheetChecksTheCurrentModeAndReportsThePick() {
        SongListActivity a = Phone.open(SongListActivity.class);
        // A one-slot array lets the lambda hand back the pick, since a captured local must be
        // effectively final; -1 shows that no pick has arrived.
        int[] picked = {-1};
        SortSheet.show(a, SongRepository.SORT_TIME_ADDED, m -> picked[0] = m);
        View sheet = Phone.dialog().getWindow().getDecorView();
        View checked = Phone.all(sheet, IconView.class).stream()
                .filter(v -> "Selected".contentEquals(v.getContentDescription())).findFirst().get();
        assertTrue(Phone.texts((View) checked.getParent()).contains("By time added (newest on top)"));
        Phone.tap(sheet, "By artist");
        assertEquals(SongRepository.SORT_ARTIST, picked[0]);
        assertFalse(Phone.dialog().isShowing());
    }
}
