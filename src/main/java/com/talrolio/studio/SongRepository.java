/*
 * Reads the device's music entries from MediaStore into Song objects, then offers pure helpers
 * that reorder or bucket such a list without touching the provider again. load is the only step
 * that queries the library; sorted, artists, albums and folders each take a song list and return
 * new lists, and the Group buckets they produce share the song's own objects. art is separate and
 * opens the album art stream for a given album id. No call order is needed beyond having a list
 * from load before grouping it.
 */
package com.talrolio.studio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SongRepository
{
	public static final int SORT_NAME = 0;
	public static final int SORT_ARTIST = 1;
	public static final int SORT_TIME_ADDED = 2;
	public static final int SORT_DURATION = 3;

	public static List<Song> CACHE = new ArrayList<Song>();

	private SongRepository()
	{
	}

    
	/**
	 * The column order in the projection is what the getLong and getString index calls below rely
	 * on, so adding or reordering columns means updating every index. The result is already
	 * ordered by title, case-insensitively, and is never null; on any failure it holds whatever
	 * rows were read so far.
	 */
	public static List<Song> load(Context context)
	{
		List<Song> result = new ArrayList<Song>();
		ContentResolver resolver = context.getContentResolver();
		String[] projection =
			new String[]{
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DATE_ADDED,
				MediaStore.Audio.Media.DATA
			};
		Cursor cursor = null;
		try
		{
			cursor =
				resolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection,
					MediaStore.Audio.Media.IS_MUSIC + "!=0",
					null,
					MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"
				);

			if (cursor == null)
			{
				// Fall back to a lean query without the file path instead of showing an empty library.
				String[] fallback =
					new String[]{
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ALBUM_ID,
						MediaStore.Audio.Media.DATE_ADDED
					};
				cursor =
					resolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						fallback,
						MediaStore.Audio.Media.IS_MUSIC + "!=0",
						null,
						MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"
					);
				// Without the DATA column there is no path, so every song in this branch is filed
				// under the folder "Other"; the finally block still closes this cursor after the
				// return.
				if (cursor != null)
				{
					while (cursor.moveToNext())
					{
						long id = cursor.getLong(0);
						String title = cursor.getString(1);
						String artist = cursor.getString(2);
						String album = cursor.getString(3);
						long duration = cursor.getLong(4);
						long albumId = cursor.getLong(5);
						long dateAdded = cursor.getLong(6);
						if (title == null || title.length() == 0) title = "Untitled";
						if (artist == null || artist.length() == 0 || "<unknown>".equals(artist))
							artist = "Unknown artist";
						if (album == null) album = "";
						Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
						result.add(new Song(id, title, artist, album, duration, albumId, uri.toString(), dateAdded, "Other"));
					}
				}
				return result;
			}

			while (cursor.moveToNext())
			{
				long id = cursor.getLong(0);
				String title = cursor.getString(1);
				String artist = cursor.getString(2);
				String album = cursor.getString(3);
				long duration = cursor.getLong(4);
				long albumId = cursor.getLong(5);
				long dateAdded = cursor.getLong(6);
				String path = cursor.getString(7);
				if (title == null || title.length() == 0) title = "Untitled";
				if (artist == null || artist.length() == 0 || "<unknown>".equals(artist)) artist = "Unknown artist";
				if (album == null) album = "";
				// The folder is the name of the file's immediate parent directory, so a path
				// ending in "Music/Rock/a.mp3" gives "Rock"; an empty or missing path keeps
				// "Other".
				String folder = "Other";
				if (path != null && path.length() > 0)
				{
					File parent = new File(path).getParentFile();
					if (parent != null && parent.getName() != null) folder = parent.getName();
				}
				// The playable reference is the content URI built from the row id, not the file
				// path.
				Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				result.add(new Song(id, title, artist, album, duration, albumId, uri.toString(), dateAdded, folder));
			}
		}
		catch (Exception e)
		{
			// Keep whatever was read before the failure.
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

    
	/**
	 * Works on a copy, so the caller's list keeps its order. Every mode falls back to the title
	 * when its own key ties, and SORT_NAME uses the title alone.
	 */
	public static List<Song> sorted(List<Song> songs, final int sortMode)
	{
		List<Song> copy = new ArrayList<Song>(songs);
		Collections.sort(copy, new Comparator<Song>()
		{
			public int compare(Song a, Song b)
			{
				int diff = 0;
				if (sortMode == SORT_ARTIST)
				{
					diff = a.artist.compareToIgnoreCase(b.artist);
					if (diff != 0) return diff;
				}
				else if (sortMode == SORT_TIME_ADDED)
				{
					// Explicit comparison rather than subtracting the longs avoids int overflow; a
					// larger dateAdded comes first, so a song added at 2000 sorts above one added
					// at 1000.
					if (a.dateAdded != b.dateAdded) return a.dateAdded > b.dateAdded ? -1 : 1;
				}
				else if (sortMode == SORT_DURATION)
				{
					if (a.durationMs != b.durationMs) return a.durationMs > b.durationMs ? -1 : 1;
				}
				return a.title.compareToIgnoreCase(b.title);
			}
		});
		return copy;
	}

    
	/**
	 * Buckets are keyed on the exact artist string, so names that differ only in case form
	 * separate groups. After the case-insensitive sort, such groups stay in the order they were
	 * first seen because Collections.sort is stable.
	 */
	public static List<Group> artists(List<Song> songs)
	{
		Map<String, List<Song>> map = new LinkedHashMap<String, List<Song>>();
		for (Song song : songs)
		{
			List<Song> bucket = map.get(song.artist);
			if (bucket == null)
			{
				bucket = new ArrayList<Song>();
				map.put(song.artist, bucket);
			}
			bucket.add(song);
		}

		List<Group> groups = new ArrayList<Group>();
		for (Map.Entry<String, List<Song>> entry : map.entrySet())
		{
			List<Song> list = entry.getValue();
			int albums = distinctAlbums(list);
			// Every bucket holds at least one song, so get(0) cannot fail; the group's art is
			// taken from whichever song came first.
			groups.add(
				new Group(
					entry.getKey(),
					list.size() + " songs, " + albums + " albums",
					list.get(0).albumId,
					list
				)
			);
		}

		Collections.sort(groups, new Comparator<Group>()
		{
			public int compare(Group a, Group b)
			{
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		return groups;
	}

    
	public static List<Group> albums(List<Song> songs)
	{
		Map<String, List<Song>> map = new LinkedHashMap<String, List<Song>>();
		for (Song song : songs)
		{
			// A song with no album is keyed by its own title, so it forms a one-song group unless
			// another album-less song has the same title. Albums with the same name by different
			// artists merge into one group whose subtitle shows only the first song's artist.
			String key = song.album.length() == 0 ? song.title : song.album;
			List<Song> bucket = map.get(key);
			if (bucket == null)
			{
				bucket = new ArrayList<Song>();
				map.put(key, bucket);
			}
			bucket.add(song);
		}

		List<Group> groups = new ArrayList<Group>();
		for (Map.Entry<String, List<Song>> entry : map.entrySet())
		{
			List<Song> list = entry.getValue();
			groups.add(
				new Group(
					entry.getKey(),
					list.get(0).artist + " \u00b7 " + list.size() + " songs",
					list.get(0).albumId,
					list
				)
			);
		}

		Collections.sort(groups, new Comparator<Group>()
		{
			public int compare(Group a, Group b)
			{
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		return groups;
	}

    
	public static List<Group> folders(List<Song> songs)
	{
		Map<String, List<Song>> map = new LinkedHashMap<String, List<Song>>();
		for (Song song : songs)
		{
			List<Song> bucket = map.get(song.folder);
			if (bucket == null)
			{
				bucket = new ArrayList<Song>();
				map.put(song.folder, bucket);
			}
			bucket.add(song);
		}

		List<Group> groups = new ArrayList<Group>();
		for (Map.Entry<String, List<Song>> entry : map.entrySet())
		{
			groups.add(
				new Group(
					entry.getKey(),
					entry.getValue().size() + " songs",
					entry.getValue().get(0).albumId,
					entry.getValue()
				)
			);
		}

		Collections.sort(groups, new Comparator<Group>()
		{
			public int compare(Group a, Group b)
			{
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		return groups;
	}

    
	/**
	 * Uses the same album-or-title key as albums, so the count shown in an artist's subtitle
	 * matches the number of album groups those songs would form.
	 */
	private static int distinctAlbums(List<Song> songs)
	{
		List<String> albums = new ArrayList<String>();
		for (Song song : songs)
		{
			String value = song.album.length() == 0 ? song.title : song.album;
			if (!albums.contains(value)) albums.add(value);
		}
		return albums.size();
	}

	/**
	 * Decodes album art at a reduced sample size, so that the longest side
	 * ends up no larger than about twice maxDim.
	 */
	public static Bitmap art(Context context, long albumId, int maxDim)
	{
		// Ids of zero or less have no art to look up, so no stream is opened for them.
		if (albumId <= 0L) return null;
		Uri artUri = ContentUris.withAppendedId(
			Uri.parse("content://media/external/audio/albumart"),
			albumId
		);
		InputStream in = null;
		try
		{
			in = context.getContentResolver().openInputStream(artUri);
			if (in == null) return null;

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// This first pass reads only the image size; it consumes the stream, which is why a
			// second stream is opened for the real decode. Setting in to null after closing stops
			// the finally block from closing it twice.
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			in = null;

			int largest = Math.max(bounds.outWidth, bounds.outHeight);
			// The sample size doubles until the longest side fits within twice maxDim; for a 1200
			// px image and maxDim 150 the limit is 300, so 1 becomes 2, then 4, where 1200 / 4 =
			// 300 is no longer larger.
			int sample = 1;
			while (largest / sample > maxDim * 2) sample *= 2;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = context.getContentResolver().openInputStream(artUri);
			if (in == null) return null;
			return BitmapFactory.decodeStream(in, null, opts);
		}
		catch (Exception e)
		{
			// Any read or decode failure yields null, the same as missing art.
			return null;
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (Exception ignored) {}
			}
		}
	}

	/**
	 * One named bucket from the grouping helpers: sub is the ready-made subtitle text, albumId
	 * picks the art, and songs is the bucket list itself rather than a copy.
	 */
	public static class Group
	{
		public final String name;
		public final String sub;
		public final long albumId;
		public final List<Song> songs;

		Group(String name, String sub, long albumId, List<Song> songs)
		{
			this.name = name;
			this.sub = sub;
			this.albumId = albumId;
			this.songs = songs;
		}
	}
}
