/*
 * Builds the long-press action dialog for one song and the follow-up dialogs it opens: playlist
 * choice, new-playlist name, speed, info and delete confirmation. Each chosen action goes to
 * PlaybackService, Favorites, PlaylistStore or the MediaStore, and most report back with a short
 * toast. Choices are matched by their index, so every label list and its handler must stay in the
 * same order.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** The per-song action menu. */
public final class SongMenu {
    /**
     * The private constructor stops instances, since only static helpers are used.
     */
    private SongMenu() {}

    public static void show(final Activity ctx, final Song song) {
        List<String> items = new ArrayList<>();
        items.add("Play next");
        items.add("Add to queue");
        items.add("Add to playlist");
        // The favourite label is chosen once, when the menu opens.
        items.add(Favorites.is(song.id) ? "Remove from favorites" : "Add to favorites");
        items.add("Playback speed");
        items.add("Song info");
        items.add("Delete from device");

        new AlertDialog.Builder(ctx)
                .setTitle(song.title)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        PlaybackService svc = PlaybackService.get();
                        // which follows the order of items above: 0 is play next and 5 is song
                        // info.
                        if (which == 0) {
                            if (svc != null) svc.playNext(song);
                            toast(ctx, "Playing next");
                        } else if (which == 1) {
                            if (svc != null) svc.addToQueue(song);
                            toast(ctx, "Added to queue");
                        } else if (which == 2) {
                            pickPlaylist(ctx, song);
                        } else if (which == 3) {
                            Favorites.toggle(ctx, song.id);
                        } else if (which == 4) {
                            speed(ctx);
                        } else if (which == 5) {
                            info(ctx, song);
                        } else {
                            confirmDelete(ctx, song);
                        }
                    }
                })
                .show();
    }

    private static void pickPlaylist(final Activity ctx, final Song song) {
        // The rows are built from PlaylistStore.LIST at the moment the dialog opens, and the click
        // handler indexes that same list.
        final List<PlaylistStore.Playlist> lists = PlaylistStore.LIST;
        List<String> names = new ArrayList<>();
        for (PlaylistStore.Playlist p : lists) names.add(p.name);
        // The new-playlist entry always sits after the last playlist. With three playlists, which
        // equals 3 for this entry and 0 to 2 for the others.
        names.add("+ New playlist");
        new AlertDialog.Builder(ctx)
                .setTitle("Add to playlist")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which == lists.size()) {
                            askName(ctx, song);
                        } else {
                            PlaylistStore.add(ctx, lists.get(which), song.id);
                            toast(ctx, "Added to " + lists.get(which).name);
                        }
                    }
                })
                .show();
    }

    private static void askName(final Activity ctx, final Song song) {
        final EditText input = new EditText(ctx);
        input.setHint("Playlist name");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(ctx)
                .setTitle("New playlist")
                .setView(input)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String n = input.getText().toString().trim();
                        // A blank or all-space name falls back to a default instead of creating an
                        // empty name.
                        if (n.length() == 0) n = "New playlist";
                        PlaylistStore.create(ctx, n);
                        // Takes the last entry of LIST as the playlist just created and adds the
                        // song to it.
                        PlaylistStore.add(ctx,
                                PlaylistStore.LIST.get(PlaylistStore.LIST.size() - 1), song.id);
                        toast(ctx, "Created " + n);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void speed(final Activity ctx) {
        // labels and vals are parallel, so which picks the matching speed. For example, index 3
        // gives 1.5f.
        final String[] labels = {"0.75x", "1x (normal)", "1.25x", "1.5x", "2x"};
        final float[] vals = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        Ui.dialog(ctx)
                .setTitle("Playback speed")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        PlaybackService svc = PlaybackService.get();
                        // Does nothing if the playback service is not running.
                        if (svc != null) svc.setSpeed(vals[which]);
                    }
                })
                .show();
    }

    /** Confirm and delete a song from the device. */
    public static void confirmDelete(final Activity ctx, final Song song) {
        Ui.dialog(ctx)
                .setTitle("Delete from device?")
                .setMessage(song.title + " will be removed from this phone. "
                        + "This cannot be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        delete(ctx, song);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void delete(final Activity ctx, final Song song) {
        try {
            // Builds the media-store URI for this song by appending its id to the external audio
            // collection.
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);
            int rows = ctx.getContentResolver().delete(uri, null, null);
            // The cached list is updated only if the resolver reports at least one deleted row.
            if (rows > 0) {
                SongRepository.CACHE.remove(song);
                toast(ctx, "Deleted " + song.title);
            } else {
                toast(ctx, "Could not delete this file");
            }
        } catch (Exception e) {
            toast(ctx, "This file cannot be deleted by the app");
        }
    }

    private static void info(final Activity ctx, final Song s) {
        // Builds one line per field, with the duration formatted by Fmt.time.
        String msg = "Title: " + s.title
                + "\nArtist: " + s.artist
                + "\nAlbum: " + s.album
                + "\nFolder: " + s.folder
                + "\nDuration: " + Fmt.time(s.durationMs);
        new AlertDialog.Builder(ctx)
                .setTitle("Song info")
                .setMessage(msg)
                .setPositiveButton("Close", null)
                .show();
    }

    private static void toast(Activity ctx, String m) {
        Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
    }
}
