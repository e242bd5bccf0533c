/*
 * Keeps the last scanned song list in a single SQLite table so it can be reloaded without
 * rescanning. write replaces every row inside one transaction, and read returns all rows sorted by
 * title, ignoring case. Both swallow every exception: read returns the rows read up to the
 * failure, and write leaves the old rows in place. Raising VERSION drops the table on the next
 * open.
 */
package com.talrolio.studio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Persists the scanned library in a local SQLite table.
 */
public class LibraryCache extends SQLiteOpenHelper {

    private static final String DB = "library.db";
    /**
     * Any increase triggers onUpgrade, which discards the cached rows instead of migrating them.
     */
    private static final int VERSION = 1;
    private static final String TABLE = "tracks";

    public LibraryCache(Context context) {
        // Only the application context goes to the helper, so the caller's own context is not
        // held.
        super(context.getApplicationContext(), DB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so duplicate song ids cannot both be stored.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY,"
                + "title TEXT,artist TEXT,album TEXT,duration INTEGER,"
                + "album_id INTEGER,date_added INTEGER,folder TEXT,uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading throws away the cache; it fills again on the next write.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public List<Song> read() {
        List<Song> out = new ArrayList<>();
        Cursor c = null;
        try {
            // Null columns selects every column in table order, so indices 0 to 8 follow the
            // CREATE TABLE order: id, title, artist, album, duration, album_id, date_added,
            // folder, uri.
            c = getReadableDatabase().query(TABLE, null, null, null, null, null,
                    "title COLLATE NOCASE ASC");
            if (c == null) return out;
            while (c.moveToNext()) {
                // Constructor arguments, by column: id, title, artist, album, duration, album_id,
                // uri, date_added, folder.
                out.add(new Song(
                        c.getLong(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getLong(4), c.getLong(5),
                        c.getString(8), c.getLong(6), c.getString(7)));
            }
        } catch (Exception ignored) {
            // Best-effort cache: on failure whatever was read so far is returned.
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    public void write(List<Song> songs) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // Clearing inside the transaction means an empty list leaves an empty table, and a
            // failure before commit restores the old rows.
            db.delete(TABLE, null, null);
            for (Song s : songs) {
                ContentValues v = new ContentValues();
                v.put("id", s.id);
                v.put("title", s.title);
                v.put("artist", s.artist);
                v.put("album", s.album);
                v.put("duration", s.durationMs);
                v.put("album_id", s.albumId);
                v.put("date_added", s.dateAdded);
                v.put("folder", s.folder);
                v.put("uri", s.uri);
                // SQLiteDatabase.insert reports a failed row such as a duplicate id by returning
                // -1 rather than throwing, so that row is skipped and the rest are still written.
                db.insert(TABLE, null, v);
            }
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            // Best-effort cache.
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, otherwise it
            // rolls back; its own failure, such as when beginTransaction never ran, is ignored.
            if (db != null) try { db.endTransaction(); } catch (Exception ignored) {}
        }
    }
}
