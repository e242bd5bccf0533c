/*
 * One track of the library as MediaStore or the library cache gives it. Songs are equal when their
 * ids are, so a list still finds a song after the library has been reloaded into new objects.
 */
package com.talrolio.studio;

public final class Song {
    public final long id;
    public final String title, artist, album;
    public final long durationMs, albumId;
    /** The content URI that MediaPlayer opens. */
    public final String uri;
    public final long dateAdded;
    /** Name of the folder that holds the file, or "Other". */
    public final String folder;

    public Song(long id, String title, String artist, String album, long durationMs, long albumId,
                String uri, long dateAdded, String folder) {
        this.id = id; this.title = title; this.artist = artist; this.album = album;
        this.durationMs = durationMs; this.albumId = albumId; this.uri = uri;
        this.dateAdded = dateAdded; this.folder = folder;
    }

    @Override public boolean equals(Object o) { return o instanceof Song && ((Song) o).id == id; }
    @Override public int hashCode() { return Long.hashCode(id); }
}
