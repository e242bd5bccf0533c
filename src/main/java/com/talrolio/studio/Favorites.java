/*
 * Keeps favourite song ids in a static in-memory set that is loaded once from the "favorites"
 * preference, a comma-separated string of ids. toggle() flips one id and rewrites the whole
 * string, and songs() filters the library cache against the set. Until init() has run, toggles
 * change only memory.
 */
package com.talrolio.studio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Favourites as a simple set of song ids, persisted in one SharedPreferences
 * string. Mutations are reflected immediately in the in-memory set the UI
 * reads.
 */
public final class Favorites {

    private static SharedPreferences prefs;
    private static final Set<Long> IDS = new HashSet<>();

    private Favorites() { }

    public static void init(Context c) {
        // Later calls return at once, so the set is loaded only once per process.
        if (prefs != null) return;
        prefs = c.getApplicationContext()
                .getSharedPreferences("swar", Context.MODE_PRIVATE);
        IDS.clear();
        String raw = prefs.getString("favorites", "");
        if (raw.length() > 0) {
            for (String part : raw.split(",")) {
                // Unparsable entries are skipped, so one bad token does not lose the other ids.
                try { IDS.add(Long.parseLong(part.trim())); }
                catch (Exception ignored) { }
            }
        }
    }

    public static boolean is(long id) { return IDS.contains(id); }

    /** Toggle and return the new state. */
    public static boolean toggle(Context c, long id) {
        boolean now;
        if (IDS.contains(id)) { IDS.remove(id); now = false; }
        else { IDS.add(id); now = true; }
        if (prefs != null) {
            StringBuilder sb = new StringBuilder();
            // HashSet order is arbitrary, so {5, 12} may be saved as "5,12" or "12,5". init() does
            // not depend on the order.
            for (long x : IDS) {
                if (sb.length() > 0) sb.append(',');
                sb.append(x);
            }
            // apply() writes asynchronously; the in-memory set already holds the new state.
            prefs.edit().putString("favorites", sb.toString()).apply();
        }
        return now;
    }

    /** Favourited songs, resolved from the cached library, in library order. */
    public static List<Song> songs() {
        List<Song> out = new ArrayList<>();
        // Ids that are not in the cache are left out of the result.
        for (Song s : SongRepository.CACHE) if (IDS.contains(s.id)) out.add(s);
        return out;
    }

    public static int count() { return IDS.size(); }
}
