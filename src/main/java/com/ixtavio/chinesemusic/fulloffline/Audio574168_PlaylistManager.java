/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker thread, and
 * reports each outcome through local broadcasts. A load reads a stored playlist and publishes it
 * as the shared current playlist, but only when it is not older than the given maximum age. An
 * expand builds a full playlist from the current one plus string-array resources, and can then
 * save it; a save writes the current playlist to a file. Each step records a status in a field and
 * in private shared preferences, so other components can query progress through the static
 * helpers. A cancel request is seen on the main thread in onStartCommand and marks the storage
 * task or expander in flight.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574168_PlaylistManager extends IntentService
{
	/**
	 * Every command and broadcast action name is built from this prefix, which getActionPrefix
	 * returns to callers.
	 */
	private static final String ACTION_PREFIX = "com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Parameters for internal actions:
	private static final String EXTRA_FILENAME = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME";
	/**
	 * When absent, a default of one day is used; createLoadIntent always sets it to zero, which
	 * turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; the save then goes to that file
	 * after the expanded playlist has been broadcast.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Other internal extras.
	private static final String EXTRA_STATUS = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.STATUS";

	// Broadcast action names:
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Parameters for broadcast actions:
	private static final String EXTRA_PLAYLIST_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds the last value written by setStatus and is sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts; it is volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The storage task of the current load or save, kept so that a cancel request or onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Set only by a cancel request; once set, every later load or expand handled by this service
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance; loads and expands replace it, and
	 * expand and save read it instead of taking a playlist from the intent.
	 */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio574168_PlaylistManager()
	{
		// The name labels the worker thread that IntentService creates.
		super("Audio574168_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A storage task that is saving is left running, so destroying the service does not
		// interrupt a write; pending or running loads are marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
		}
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
		// earlier job is still busy on the worker thread; the intent is still queued through
		// super, where onHandleIntent ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast then carries no filename extra when it was null.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked after the load returns, so a cancel that arrives
				// mid-load wins even if a playlist was read; the builder is checked too, and it
				// may still hold the expander of an earlier expand.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// Reached when loadPlaylist returned null; the status it left behind (STALE,
					// NOT_FOUND, ERROR_LOADING, or LOADING if storage reported failure) is sent so
					// receivers can tell why.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared playlist once into a local, so the rest of the expand works on
				// one object even if setCurrentPlaylist replaces it.
				Playlist condensedPlaylist = currentPlaylist;
				if (condensedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String condensedPlaylistId = condensedPlaylist.id;
				// Each id must name a string-array resource; the four arrays are handed together
				// to addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the empty string turns saving off here; a null filename passes this test
				// and leads savePlaylist to report ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, condensedPlaylist.id);
					return;
				}
				else if (condensedPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before any tracks are added, so a cancel on the main
						// thread can reach it while addTracks or build runs.
						builder = new Playlist.PlaylistExpander(condensedPlaylist.id, condensedPlaylist.name);
						if (builder != null)
						{
							String[] serverFilenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistBuilder = builder;
							// Copies the playlist-level metadata from the condensed playlist; the
							// resource arrays supply only the tracks.
							playlistBuilder.description = condensedPlaylist.description;
							playlistBuilder.album = condensedPlaylist.album;
							playlistBuilder.artist = condensedPlaylist.artist;
							playlistBuilder.genre = condensedPlaylist.genre;
							playlistBuilder.activityClassName = condensedPlaylist.activityClassName;
							playlist = playlistBuilder.addTracks(
									serverFilenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes precedence over a built playlist, so a cancel during
				// addTracks or build discards the result.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, condensedPlaylistId);
				}
				else if (playlist != null)
				{
					// The status becomes EXPANDED before the audio service and receivers are told,
					// and saving comes last, so its SAVING and then SAVED or ERROR_SAVING status
					// replaces EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, condensedPlaylistId);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the stored playlist only when it is fresh, and null when it is stale, missing,
	 * unreadable, cancelled or failed, with the matching status already set. FileNotFoundException
	 * is caught before its superclass IOException, so a missing file gives NOT_FOUND rather than
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistStorage();
		if (loader != null)
		{
			long startTime;
			try
			{
				// Age is measured from the moment this load started, not from when it finished.
				startTime = System.currentTimeMillis();
				Playlist playlist = null;
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a maximum of 86400000 and a file created 90000000 ms before
					// the start, age is 90000000 and the playlist is expired; a negative age,
					// meaning a creation time after the start, also counts as expired.
					long age = startTime - loader.createdMillis;
					// A maximum age of zero or less disables the age check.
					boolean isExpired = (maxAgeMillisecs > 0) &&
							((age < 0) || (age > maxAgeMillisecs));
					if (isExpired)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is notified here, before the caller sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Writes the playlist and sends either a saved broadcast or an error broadcast; a null
	 * playlist or a null or empty filename skips the write and goes straight to ERROR_SAVING. The
	 * new storage task replaces loader, and onDestroy then sees SAVING and leaves it running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * All failures and cancellations share this one action; receivers tell the cases apart by the
	 * status extra, and the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is published before the broadcast, so a receiver that calls
			// getCurrentPlaylist gets the one just loaded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made afterwards from another component
	 * reads this value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status that setStatus persisted in the same preferences file, so it works whether
	 * or not the service is running; it is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD intent for startService; because the maximum age is set to zero, any stored
	 * playlist is accepted whatever its creation time.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
