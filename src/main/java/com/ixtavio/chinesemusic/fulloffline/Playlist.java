/*
 * Holds the ordered tracks of one player screen with a cursor on the current track, plus the two
 * helpers that create such lists. PlaylistExpander turns resource string arrays into tracks, and
 * in build() it fetches each REMOTE_LIST track's .m3u over HTTP and splices the entries in.
 * PlaylistStorage writes a playlist to a private JSON file and reads it back. Both helpers run on
 * a worker thread and keep a volatile TaskState that another thread may set to CANCELLED. Each
 * creates its Playlist inside a lock on Playlist.class, which prepare() enters on the reading
 * thread. After that, moveNext, movePrevious and shuffle only move currentIndex or reorder the
 * list.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one player screen and the current track. Built by {@link PlaylistExpander},
 * stored by {@link PlaylistStorage}.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }
	public enum ExpandMode { AUTOMATIC }
	/** AUTOMATIC is the end of a track, MANUAL a user's request. */
	public enum ChangeReason { MANUAL, AUTOMATIC }

	/**
	 * Descriptive fields copied in by PlaylistExpander.build() and round-tripped by
	 * PlaylistStorage; Playlist's own methods read only id and repeatMode.
	 */
	public String id, name, assetFolder, activityClassName;
	public ExpandMode expandMode;
	public PlaylistMode playlistMode;
	public RepeatMode repeatMode;
	public AudioService.State playerState = AudioService.State.Stopped;
	public String author, category, language, image, metadata, attributes, options, extras;
	public String creator, description, artwork, album, artist, genre;

	/**
	 * The list handed to the constructor is kept as is, not copied, and shuffle() reorders it in
	 * place.
	 */
	private final List<AudioItem> items;
	/**
	 * Index into items, or -1 when the list is empty. setCurrentIndex stores any value, so
	 * getCurrentItem gives null for an out-of-range index rather than throwing.
	 */
	private int currentIndex;

	private Playlist(List<AudioItem> items)
	{
		this.items = items;
		// An empty list starts with no current track (-1), any other list at the first track.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	private static AudioItem.Type parseType(String name)
	{
		// Trims and upper-cases with Locale.US so the match does not depend on the device locale,
		// e.g. " remote_list " gives REMOTE_LIST. A name that is no constant makes valueOf throw
		// IllegalArgumentException.
		return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.US));
	}

	/** True when some track of the types array is a remote list, which the managers expand. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		// Only the types array is read; the first REMOTE_LIST entry ends the scan, and an empty
		// array gives false.
		for (String type : context.getResources().getStringArray(typesArrayId))
		{
			if (parseType(type) == AudioItem.Type.REMOTE_LIST)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Playlists are built on a manager's worker thread and published under this lock; entering it
	 * on the main thread makes their items visible before they are compared.
	 */
	public static void prepare()
	{
		synchronized (Playlist.class)
		{
		}
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		// Out-of-range indexes, including the -1 of an empty list, give null instead of an
		// exception.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public String getCacheKey(int index)
	{
		AudioItem item = getItem(index);
		// The track's uri serves as its cache key; an invalid index gives null.
		return item != null ? item.uri : null;
	}

	/** Returns false when there is no next track (the end, without repeating all). */
	public boolean moveNext(ChangeReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}

		// At the natural end of a track under ONE_TRACK, the index stays put and true tells the
		// caller to replay it; a MANUAL skip still advances.
		if (reason == ChangeReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
		{
			return true;
		}

		// Plain advance, e.g. index 1 of 3 becomes 2.
		if (currentIndex + 1 < items.size())
		{
			currentIndex++;
			return true;
		}

		// Past the last track only ALL_TRACKS wraps, so index 2 of 3 becomes 0. OFF or a null
		// repeatMode returns false and leaves the index on the last track.
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
			return true;
		}

		return false;
	}

	/**
	 * Steps back one track. At index 0 (or -1) it wraps to the last track only under ALL_TRACKS,
	 * e.g. index 0 of 3 becomes 2; otherwise it returns false with nothing changed. No reason is
	 * taken, so ONE_TRACK plays no part here.
	 */
	public boolean movePrevious()
	{
		if (currentIndex > 0)
		{
			currentIndex--;
			return true;
		}

		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
		{
			currentIndex = items.size() - 1;
			return true;
		}

		return false;
	}

	/** Reorders the tracks at random; the current track stays current. */
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		// The current item is captured before reordering and looked up again afterwards. So index
		// 0 may become, say, 4 while still pointing at the same track; List.indexOf picks the
		// first equal entry.
		Collections.shuffle(items);

		if (current != null)
		{
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * True when both lists hold the same uris at the same positions; titles and other fields are
	 * not compared, and a null other or a different size gives false.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.size() != size())
		{
			return false;
		}

		for (int i = 0; i < items.size(); i++)
		{
			if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri))
			{
				return false;
			}
		}

		return true;
	}

	/** The same list, maybe another copy of it. */
	public boolean matches(Playlist other)
	{
		// Compares ids only, so two separately built or loaded copies of one list match; a
		// playlist with a null id matches nothing, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSame(Object other)
	{
		// Identity, unlike matches(): true only for this very instance.
		return this == other;
	}

	public int indexOf(AudioItem item)
	{
		// Linear scan returning the first index whose item matches, or -1 when none does.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).matches(item))
			{
				return i;
			}
		}

		return -1;
	}

	public int indexOfUri(String uri)
	{
		// Same scan as indexOf but by uri string; TextUtils.equals lets a null uri match a null
		// uri.
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Makes a playlist from the track arrays. build() replaces each REMOTE_LIST track by the
	 * entries of its .m3u list.
	 */
	public static class PlaylistExpander
	{
		/**
		 * Settings copied onto the Playlist by build(), where id and assetFolder stand in for each
		 * other when one is null.
		 */
		public String id, name, assetFolder, activityClassName;
		public ExpandMode expandMode;
		public PlaylistMode playlistMode;
		public RepeatMode repeatMode;
		public String author, category, language, image, metadata, attributes, options, extras;
		public String creator, description, artwork, album, artist, genre;

		/**
		 * Tracks in the order added; REMOTE_LIST entries stay unexpanded here and are only
		 * replaced in build()'s output list.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile so that cancel() from another thread is seen by the loops in build() and
		 * addListEntries().
		 */
		private volatile PlaylistStorage.TaskState state = PlaylistStorage.TaskState.PENDING;

		public PlaylistExpander(Context context)
		{
			this(null, null);
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/**
		 * The four arrays are read in parallel by index and must be at least as long as files,
		 * whose length sets the number of tracks added.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			for (int i = 0; i < files.length; i++)
			{
				// Each call appends, so two addTracks calls concatenate both sets.
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
			}

			return this;
		}

		/** Returns null when cancelled or when a remote list could not be fetched. */
		public Playlist build()
		{
			// Expanded items go into a fresh list, so tracks itself is left unchanged and build()
			// sees the same input each time.
			state = PlaylistStorage.TaskState.RUNNING;
			List<AudioItem> items = new ArrayList<>();

			for (AudioItem track : tracks)
			{
				// Cancellation is checked before each track; a cancel during a download is caught
				// inside addListEntries.
				if (state == PlaylistStorage.TaskState.CANCELLED)
				{
					return null;
				}

				if (track.type != AudioItem.Type.REMOTE_LIST)
				{
					items.add(track);
				}
				else if (!addListEntries(track, items))
				{
					// A cancel also makes addListEntries return false; this check keeps CANCELLED
					// from being overwritten by FAILED, so callers can tell the two apart.
					if (state != PlaylistStorage.TaskState.CANCELLED)
					{
						state = PlaylistStorage.TaskState.FAILED;
					}

					return null;
				}
			}

			Playlist playlist;

			// Published under the lock that prepare() enters (see there).
			synchronized (Playlist.class)
			{
				playlist = new Playlist(items);
				// The id is the asset folder path: the screens set only assetFolder, the managers only id.
				playlist.id = id != null ? id : assetFolder;
				// Example: with id null and assetFolder set, both fields get the folder path; with
				// both null, both stay null.
				playlist.assetFolder = assetFolder != null ? assetFolder : id;
				playlist.name = name;
				playlist.activityClassName = activityClassName;
				playlist.expandMode = expandMode;
				playlist.playlistMode = playlistMode;
				playlist.repeatMode = repeatMode;
				playlist.author = author; playlist.category = category; playlist.language = language;
				playlist.image = image; playlist.metadata = metadata; playlist.attributes = attributes;
				playlist.options = options; playlist.extras = extras; playlist.creator = creator;
				playlist.description = description; playlist.artwork = artwork; playlist.album = album;
				playlist.artist = artist; playlist.genre = genre;

				// Shuffling after construction keeps the first track current at its new position,
				// since shuffle() follows the current item.
				if (playlistMode == PlaylistMode.SHUFFLE)
				{
					playlist.shuffle();
				}
			}

			state = PlaylistStorage.TaskState.DONE;
			return playlist;
		}

		/**
		 * Fetches the .m3u list and adds its entries as REMOTE_FILE items. An #EXTINF line gives
		 * the title of the entry after it. False when cancelled or on a network error.
		 */
		private boolean addListEntries(AudioItem list, List<AudioItem> items)
		{
			try
			{
				// The list URL is also the base against which relative entries are resolved.
				URL base = new URL(list.uri);
				HttpURLConnection connection = (HttpURLConnection) base.openConnection();
				// Connect and read limits of 15 seconds keep a silent server from blocking build()
				// without end.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);

				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String line;
					String title = null;

					while ((line = reader.readLine()) != null)
					{
						// Checked per line, so a cancel ends a long list early; entries added so
						// far stay in items, but build() then returns null.
						if (state == PlaylistStorage.TaskState.CANCELLED)
						{
							return false;
						}

						line = line.trim();

						if (line.startsWith("#EXTINF:"))
						{
							int comma = line.indexOf(',');
							// The text after the first comma is the title, e.g. "#EXTINF:123,Song"
							// gives "Song"; without a comma no title is kept.
							title = comma < 0 ? null : line.substring(comma + 1).trim();
						}
						else if (line.length() > 0 && !line.startsWith("#"))
						{
							items.add(new AudioItem(new URL(base, line).toString(), title != null ? title : line,
									list.description, AudioItem.Type.REMOTE_FILE));
							// Reset so that a title applies to the one entry that follows it.
							title = null;
						}
					}
				}
				finally
				{
					// Runs on success, on cancel and on error alike.
					connection.disconnect();
				}

				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}

		public boolean isPending()
		{
			return state == PlaylistStorage.TaskState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistStorage.TaskState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistStorage.TaskState.CANCELLED;
		}

		/** May be called from another thread; build() stops between tracks and list lines. */
		public void cancel()
		{
			state = PlaylistStorage.TaskState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, or loads one. The managers set state to
	 * CANCELLED from another thread to stop a load.
	 */
	public static class PlaylistStorage
	{
		/**
		 * Shared with PlaylistExpander; there FAILED marks a list that could not be fetched.
		 */
		public enum TaskState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		/**
		 * Volatile so that a CANCELLED set on another thread is seen by load()'s loops.
		 */
		public volatile TaskState state = TaskState.PENDING;
		/** When the file was saved (epoch ms). */
		public long createdMillis;
		/**
		 * Either given to the constructor for save(), or replaced by a load() that finishes.
		 */
		private Playlist playlist;

		public PlaylistStorage()
		{
		}

		public PlaylistStorage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void save(Context context, String fileName) throws IOException
		{
			// The state moves RUNNING then DONE, or FAILED when an exception is rethrown below.
			state = TaskState.RUNNING;

			try
			{
				Playlist p = playlist;
				JSONObject json = new JSONObject();
				// Epoch time of this save, read back into createdMillis by load().
				json.put("createdMillis", System.currentTimeMillis());
				json.put("id", p.id).put("name", p.name).put("assetFolder", p.assetFolder);
				json.put("activityClassName", p.activityClassName);
				// Enums are stored by name; nameOf turns a null enum into a null value, which
				// put() leaves out.
				json.put("expandMode", nameOf(p.expandMode)).put("playlistMode", nameOf(p.playlistMode));
				json.put("repeatMode", nameOf(p.repeatMode));
				json.put("author", p.author).put("category", p.category).put("language", p.language);
				json.put("image", p.image).put("metadata", p.metadata).put("attributes", p.attributes);
				json.put("options", p.options).put("extras", p.extras).put("creator", p.creator);
				json.put("description", p.description).put("artwork", p.artwork).put("album", p.album);
				json.put("artist", p.artist).put("genre", p.genre);
				// The current position is saved so a reload resumes on the same track.
				json.put("currentIndex", p.currentIndex);
				JSONArray items = new JSONArray();

				for (AudioItem item : p.items)
				{
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", nameOf(item.type))
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}

				json.put("items", items);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}

				state = TaskState.DONE;
			}
			catch (JSONException e)
			{
				state = TaskState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = TaskState.FAILED;
				throw e;
			}
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String fileName) throws IOException
		{
			state = TaskState.RUNNING;

			try
			{
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));

				try
				{
					String line;

					while ((line = reader.readLine()) != null)
					{
						// A cancel while reading returns without touching playlist, and state
						// stays CANCELLED.
						if (state == TaskState.CANCELLED)
						{
							return;
						}

						text.append(line).append('\n');
					}
				}
				finally
				{
					reader.close();
				}

				// JSON errors, such as a missing "items" array, end in FAILED and an IOException
				// below.
				JSONObject json = new JSONObject(text.toString());
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();

				for (int i = 0; i < array.length(); i++)
				{
					if (state == TaskState.CANCELLED)
					{
						return;
					}

					JSONObject o = array.getJSONObject(i);
					// Reverses the per-item layout written by save(); a key that save() left out
					// reads back as null via str().
					AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"),
							enumOf(AudioItem.Type.class, str(o, "type")));
					item.artist = str(o, "artist");
					item.album = str(o, "album");
					item.year = str(o, "year");
					items.add(item);
				}

				// Published under the lock that prepare() enters (see there).
				synchronized (Playlist.class)
				{
					Playlist p = new Playlist(items);
					p.id = str(json, "id");
					p.name = str(json, "name");
					p.assetFolder = str(json, "assetFolder");
					p.activityClassName = str(json, "activityClassName");
					p.expandMode = enumOf(ExpandMode.class, str(json, "expandMode"));
					p.playlistMode = enumOf(PlaylistMode.class, str(json, "playlistMode"));
					p.repeatMode = enumOf(RepeatMode.class, str(json, "repeatMode"));
					p.author = str(json, "author"); p.category = str(json, "category"); p.language = str(json, "language");
					p.image = str(json, "image"); p.metadata = str(json, "metadata"); p.attributes = str(json, "attributes");
					p.options = str(json, "options"); p.extras = str(json, "extras"); p.creator = str(json, "creator");
					p.description = str(json, "description"); p.artwork = str(json, "artwork"); p.album = str(json, "album");
					p.artist = str(json, "artist"); p.genre = str(json, "genre");
					// getInt and getLong throw JSONException when the key is absent, which fails
					// the load.
					p.currentIndex = json.getInt("currentIndex");
					createdMillis = json.getLong("createdMillis");
					// The loaded playlist replaces any earlier one only after every field is set.
					playlist = p;
				}

				state = TaskState.DONE;
			}
			catch (JSONException e)
			{
				state = TaskState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = TaskState.FAILED;
				throw e;
			}
		}

		public Playlist toPlaylist(Context context) throws IOException
		{
			// Without a playlist from the constructor, one is present only after a load() that
			// reached the end.
			if (playlist == null)
			{
				throw new IOException("No playlist loaded");
			}

			return playlist;
		}

		public boolean isPending()
		{
			return state == TaskState.PENDING;
		}

		public boolean isRunning()
		{
			return state == TaskState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == TaskState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == TaskState.FAILED;
		}

		private static String nameOf(Enum<?> value)
		{
			return value == null ? null : value.name();
		}

		private static <E extends Enum<E>> E enumOf(Class<E> type, String name)
		{
			// Enum.valueOf throws IllegalArgumentException for a name that is no constant of the
			// type.
			return name == null ? null : Enum.valueOf(type, name);
		}

		/** JSONObject.put drops a null value, so a missing key reads as null. */
		private static String str(JSONObject json, String key)
		{
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
