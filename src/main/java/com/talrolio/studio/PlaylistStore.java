/*
 * Keeps user playlists as a static in-memory list of named lists of song ids and mirrors every
 * change into one SharedPreferences string. init must run first: it loads the stored string once
 * and sets prefs, and until then save() does nothing, so edits stay in memory only. Each mutator
 * changes LIST or a playlist's ids and then rewrites the whole string. songs() resolves ids
 * against SongRepository.CACHE in playlist order.
 */
package com.talrolio.studio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** User playlists in memory, persisted to SharedPreferences. */
public final class PlaylistStore {
    public static class Playlist {
        public String name;
        public final List<Long> ids = new ArrayList<Long>();
        Playlist(String n) { name = n; }
    }

    public static final List<Playlist> LIST = new ArrayList<Playlist>();
    private static SharedPreferences prefs;

    private PlaylistStore() { }

    public static void init(Context c) {
        // A second call returns early, so later in-memory edits are never overwritten by a reload
        // of the stored copy.
        if (prefs != null) return;
        prefs = c.getApplicationContext().getSharedPreferences("swar", Context.MODE_PRIVATE);
        LIST.clear();
        String raw = prefs.getString("playlists", "");
        if (raw.length() == 0) return;
        // Stored format is playlists joined by ";;", each as "name|id,id,..."; for example
        // "Mix|3,7;;Empty|" loads Mix with ids [3, 7] and Empty with none.
        String[] playlists = raw.split(";;");
        for (String entry : playlists) {
            // The ids follow the last '|', so a name may hold '|' itself; "Empty|" still yields two
            // parts and the second is just skipped as empty.
            int bar = entry.lastIndexOf('|');
            String[] parts = bar < 0 ? new String[] { entry }
                    : new String[] { entry.substring(0, bar), entry.substring(bar + 1) };
            if (parts[0].length() == 0) continue;
            Playlist p = new Playlist(parts[0]);
            if (parts.length > 1 && parts[1].length() > 0) {
                for (String id : parts[1].split(",")) {
                    // An id that does not parse is dropped on its own; the rest of the playlist
                    // still loads.
                    try { p.ids.add(Long.parseLong(id.trim())); } catch (Exception e) { }
                }
            }
            LIST.add(p);
        }
    }

    public static void create(Context c, String name) {
        LIST.add(new Playlist(name));
        save();
    }

    public static void add(Context c, Playlist p, long songId) {
        // A duplicate id is ignored, but the list is still saved.
        if (!p.ids.contains(songId)) p.ids.add(songId);
        save();
    }

    public static void rename(Context c, Playlist p, String name) {
        // Blank names leave the playlist unchanged and skip the save; accepted names are stored
        // trimmed.
        if (name == null || name.trim().length() == 0) return;
        p.name = name.trim();
        save();
    }

    public static void delete(Playlist p) {
        LIST.remove(p);
        save();
    }

    public static void removeSong(Playlist p, long songId) {
        // Boxing selects remove(Object), which removes the first matching id, rather than
        // remove(int), which would treat songId as an index.
        p.ids.remove(Long.valueOf(songId));
        save();
    }

    public static List<Song> songs(Playlist p) {
        List<Song> out = new ArrayList<Song>();
        // Ids with no matching song in the cache are skipped, so the result can be shorter than
        // the id list.
        for (Long id : p.ids) {
            for (Song s : SongRepository.CACHE) {
                if (s.id == id) {
                    out.add(s);
                    break;
                }
            }
        }
        return out;
    }

    public static void saveNow() { save(); }

    private static void save() {
        // Before init there is no prefs, so changes are not persisted.
        if (prefs == null) return;
        StringBuilder sb = new StringBuilder();
        for (Playlist p : LIST) {
            if (sb.length() > 0) sb.append(";;");
            sb.append(p.name).append('|');
            for (int i = 0; i < p.ids.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(p.ids.get(i));
            }
        }
        // apply() writes asynchronously, so the method returns before the data reaches storage.
        prefs.edit().putString("playlists", sb.toString()).apply();
    }
}
