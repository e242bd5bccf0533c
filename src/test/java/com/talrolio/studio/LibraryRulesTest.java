/*
 * Calls the library helpers directly with hand-built songs and hand-written preference strings. It
 * covers the MediaStore load through a test content provider, sort tie-breaks, grouping, the disk
 * cache, the playlist and favourite stores with their stored formats, and label lookup with time
 * formatting. Several tests first assign SongRepository.CACHE a small list, because the stores
 * turn ids into songs through it.
 */
package com.talrolio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the library: the MediaStore load, sorting, grouping, the cache, the stores and the labels. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    @Before public void setUp() throws Exception { Phone.reset(); }

    /**
     * albumId is set to the id and the uri is built from it, so a URI rebuilt from the id can be
     * compared.
     */
    private static Song song(long id, String title, String artist, String album, long ms, long added, String folder) {
        return new Song(id, title, artist, album, ms, id, "content://media/external/audio/media/" + id, added, folder);
    }

    private static List<String> titles(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song s : songs) out.add(s.title);
        return out;
    }

    @Test public void loadReadsMusicAndFallsBackWithoutPaths() throws Exception {
        Phone.sample();
        List<Song> songs = SongRepository.load(Phone.app());
        assertEquals(Arrays.asList("Evening Raga", "Monsoon Rain", "Morning Light", "River Song", "Short Jingle"), titles(songs));
        assertEquals("Classical", songs.get(0).folder);
        assertEquals("content://media/external/audio/media/" + songs.get(0).id, songs.get(0).uri);
        Phone.Media.paths = false;
        // With paths turned off, a row with an empty title, an "<unknown>" artist and a null album
        // checks each fallback, and the folder falls back to "Other".
        Phone.Media.row = new Object[]{7L, "", "<unknown>", null, 1000L, 2L, 5L};
        Robolectric.setupContentProvider(Phone.Media.class, "media");
        Song lean = SongRepository.load(Phone.app()).get(0);
        assertEquals("Untitled", lean.title);
        assertEquals("Unknown artist", lean.artist);
        assertEquals("", lean.album);
        assertEquals("Other", lean.folder);
        // Album id 0 yields no art.
        assertNull(SongRepository.art(Phone.app(), 0, 100));
    }

    @Test public void sortModesBreakTiesByTitle() {
        List<Song> songs = Arrays.asList(
                song(1, "b", "Zed", "X", 100, 10, "F"),
                song(2, "A", "zed", "X", 300, 10, "F"),
                song(3, "c", "amy", "Y", 300, 20, "F"));
        // Names sort without regard to case: A, b, c.
        assertEquals(Arrays.asList("A", "b", "c"), titles(SongRepository.sorted(songs, SongRepository.SORT_NAME)));
        // amy comes first; Zed and zed tie as artists and break by title, A before b.
        assertEquals(Arrays.asList("c", "A", "b"), titles(SongRepository.sorted(songs, SongRepository.SORT_ARTIST)));
        // Newest first: c, added at 20, then A and b, tied at 10 and broken by title.
        assertEquals(Arrays.asList("c", "A", "b"), titles(SongRepository.sorted(songs, SongRepository.SORT_TIME_ADDED)));
        // Longest first: A and c tie at 300 ms and break by title, then b at 100.
        assertEquals(Arrays.asList("A", "c", "b"), titles(SongRepository.sorted(songs, SongRepository.SORT_DURATION)));
        // sorted leaves its argument in the order it was given.
        assertEquals("b", songs.get(0).title);
    }

    @Test public void groupsByAlbumArtistAndFolder() {
        List<Song> songs = Arrays.asList(
                song(1, "One", "Asha", "Rain", 1, 1, "Marathi"),
                song(2, "Two", "Asha", "", 1, 1, "Marathi"),
                song(3, "Three", "asha", "Rain", 1, 1, "Classical"));
        List<SongRepository.Group> albums = SongRepository.albums(songs);
        assertEquals("Rain", albums.get(0).name);
        // Rain gathers One and Three although their artists differ in case, and the group is
        // labelled with Asha and the song count.
        assertEquals("Asha · 2 songs", albums.get(0).sub);
        // A song with an empty album forms its own group, named by its title.
        assertEquals("Two", albums.get(1).name);
        List<SongRepository.Group> artists = SongRepository.artists(songs);
        // Artists are grouped by exact case, so Asha and asha make two groups. Asha's count of two
        // albums includes the empty one.
        assertEquals(2, artists.size());
        assertEquals("2 songs, 2 albums", artists.get(0).sub);
        List<SongRepository.Group> folders = SongRepository.folders(songs);
        // Folders come in name order: Classical before Marathi.
        assertEquals("Classical", folders.get(0).name);
        assertEquals("2 songs", folders.get(1).sub);
    }

    @Test public void libraryCacheKeepsOneRowASongInTitleOrder() {
        LibraryCache cache = new LibraryCache(Phone.app());
        // Two rows share id 2; only the first, beta, survives the write and read.
        cache.write(Arrays.asList(song(2, "beta", "A", "X", 5, 9, "F"), song(1, "Alpha", "B", "Y", 6, 8, "G"),
                song(2, "dup", "C", "Z", 7, 7, "H")));
        List<Song> back = cache.read();
        assertEquals(Arrays.asList("Alpha", "beta"), titles(back));
        Song b = back.get(1);
        assertEquals("content://media/external/audio/media/2", b.uri);
        assertEquals(9, b.dateAdded);
        assertEquals("F", b.folder);
        // Writing an empty list leaves an empty cache.
        cache.write(new ArrayList<>());
        assertTrue(cache.read().isEmpty());
    }

    @Test public void playlistsLoadTheirStoredFormatAndSaveEdits() {
        android.content.SharedPreferences p = Phone.app().getSharedPreferences("swar", 0);
        // Entries split on ";;" and ids follow the last pipe. So the name Rock|Pop keeps its pipe,
        // x is skipped, and the nameless |9 entry is dropped.
        p.edit().putString("playlists", "Rock|Pop|3,x,7;;Empty|;;|9").commit();
        PlaylistStore.init(Phone.app());
        assertEquals(2, PlaylistStore.LIST.size());
        PlaylistStore.Playlist mix = PlaylistStore.LIST.get(0);
        assertEquals(Arrays.asList(3L, 7L), mix.ids);
        // A blank rename is ignored; the next rename is trimmed.
        PlaylistStore.rename(Phone.app(), mix, "   ");
        assertEquals("Rock|Pop", mix.name);
        PlaylistStore.rename(Phone.app(), mix, " Drive ");
        // Adding id 3 again keeps one copy, and removing 7 leaves only 3.
        PlaylistStore.add(Phone.app(), mix, 3);
        PlaylistStore.removeSong(mix, 7);
        PlaylistStore.create(Phone.app(), "New");
        assertEquals("Drive|3;;Empty|;;New|", p.getString("playlists", ""));
        // A second init keeps what is in memory.
        PlaylistStore.delete(PlaylistStore.LIST.get(2));
        PlaylistStore.init(Phone.app());
        assertEquals(2, PlaylistStore.LIST.size());
        SongRepository.CACHE = Arrays.asList(song(3, "Three", "A", "X", 1, 1, "F"));
        // A playlist's songs resolve through the cache, so only id 3 is found.
        assertEquals(Arrays.asList("Three"), titles(PlaylistStore.songs(mix)));
    }

    @Test public void favoritesSkipBadTokensAndPersistToggles() {
        android.content.SharedPreferences p = Phone.app().getSharedPreferences("swar", 0);
        // Spaces around ids are trimmed and x is skipped, which leaves 5 and 12.
        p.edit().putString("favorites", "5, x,12").commit();
        Favorites.init(Phone.app());
        assertTrue(Favorites.is(5) && Favorites.is(12));
        assertEquals(2, Favorites.count());
        // toggle returns the new state: 5 is removed and 8 is added.
        assertFalse(Favorites.toggle(Phone.app(), 5));
        assertTrue(Favorites.toggle(Phone.app(), 8));
        // The saved order is not fixed, so only membership is checked.
        List<String> saved = Arrays.asList(p.getString("favorites", "").split(","));
        assertEquals(2, saved.size());
        assertTrue(saved.containsAll(Arrays.asList("12", "8")));
        SongRepository.CACHE = Arrays.asList(song(8, "Eight", "A", "X", 1, 1, "F"), song(9, "Nine", "A", "X", 1, 1, "F"));
        // Only favourites present in the cache come back: 8 but not 12.
        assertEquals(Arrays.asList("Eight"), titles(Favorites.songs()));
    }

    @Test public void labelsTranslateAndFallBackToEnglish() {
        Str.language = "mr";
        assertEquals("क्रमवारी", Str.t("Sort"));
        // A label with no Marathi entry falls back to the English text.
        assertEquals("Shuffle queue", Str.t("Shuffle queue"));
        Str.language = "hi";
        assertEquals("गाने", Str.t("Songs"));
        // Lookup is case-sensitive: lowercase songs has no Hindi entry.
        assertEquals("songs", Str.t("songs"));
        Str.language = "en";
        assertEquals("Songs", Str.t("Songs"));
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("hi", "IN"));
            // "system" follows the default locale, here Hindi. The finally block restores the
            // locale so later tests are unaffected.
            Str.language = "system";
            assertEquals("गाने", Str.t("Songs"));
        } finally {
            Locale.setDefault(before);
        }
        // A null label stays null.
        assertNull(Str.t(null));
        assertEquals("1:05", Fmt.time(65_000));
        // 3,725,000 ms is 62 minutes 5 seconds; minutes do not roll over into hours.
        assertEquals("62:05", Fmt.time(3_725_000));
        // Negative times show as 0:00.
        assertEquals("0:00", Fmt.time(-5));
    }
}
