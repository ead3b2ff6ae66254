/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistStorage, checks its age and puts it in the static currentPlaylist. An expand
 * takes currentPlaylist, adds tracks from four string-array resources through
 * Playlist.PlaylistExpander, gives the result to AudioService, replaces currentPlaylist with it
 * and can save it to a file. Every step records a PlaylistStatus in a volatile field and in a
 * private preferences file, so the static helpers can query progress from other components. Expand
 * needs currentPlaylist to be set first, by a load or by setCurrentPlaylist.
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

/**
 * An {@link IntentService} subclass that manages {@link Playlist} instances.
 */
public class Audio574161_PlaylistManager extends IntentService
{
	/**
	 * A new storage or expander is made for each operation on the worker thread, and
	 * onStartCommand and onDestroy read it on the main thread, so these fields are volatile.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared in this class, so once set it makes every
	 * later load and expand of this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the value that setStatus persists, and goes into EXTRA_STATUS of the not-loaded and
	 * error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service within the same
	 * process.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Actions
	private static final String ACTION_PREFIX = "com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every broadcast goes through LocalBroadcastManager, so only receivers in this process get
	 * it, and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Name of the preferences file that holds the last status
	private static final String PREFS_NAME = "com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager";

	// Extra names used in the broadcasts
	public static final String EXTRA_FILENAME = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID";

	// Extra names used in requests (intents and params) to the playlistmanager
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The broadcast action names are private, so receivers use this prefix to build their filters.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	public Audio574161_PlaylistManager()
	{
		super("Audio574161_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so that it exists before onHandleIntent can send the first broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop busy storage work, unless the service is saving
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
		{
			storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
		}

		// Unlike storage, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	// Cancellation is handled here because onHandleIntent processes
	// one intent at a time on the worker thread.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Pass the cancel signal on to the storage or expander objects
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while the worker may still be inside load or
				// expand, so the flag and the states set below are seen by that running work.
				cancelled = true;

				if (storage != null)
				{
					storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf() with no start id stops the service even if other intents are still
				// queued, and onDestroy then runs its own cancel checks.
				this.stopSelf();
			}
		}

		// The cancel intent is still handed to the superclass, which queues it, so it later
		// reaches onHandleIntent, where it does nothing.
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
				// Without the extra, the maximum age is 86400000 ms, which is 24 hours, while
				// createLoadIntent always sends 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked only after loadPlaylist returns, so a playlist that
					// was read completely is still dropped if a cancel arrived in the meantime.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The playlist will be null if no file was found, if it was stale
						// or if it could not be read
						if (playlist != null)
						{
							// Broadcast that it's available
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast goes out, so a
								// receiver can read it at once through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
							// when storage reported a failure without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reading the static reference once keeps this expand working on the same playlist
				// even if setCurrentPlaylist is called during it.
				Playlist partialPlaylist = currentPlaylist;

				if (partialPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = partialPlaylist.id;

				int filesResId, titlesResId, descriptionsResId, typesResId;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save step also needs the flag to be true, and savePlaylist itself turns away
				// a null filename with ERROR_SAVING.
				boolean save = !"".equals(filename) && 
				               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist fullPlaylist = null;

				// A cancel that arrived before expansion began ends the expand here, before any
				// resources are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylist.id);
					return;
				}
				else if (partialPlaylist != null)
				{
					// The track details come from the app's array resources
					Resources appResources = getResources();

					if (appResources != null)
					{
						// Instantiate a new playlist expander
						expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);

						if (expander != null)
						{
							// Fetch the static app resources passed to this instance
							String[] files = appResources.getStringArray(filesResId);
							String[] titles = appResources.getStringArray(titlesResId);
							String[] descriptions = appResources.getStringArray(descriptionsResId);
							String[] types = appResources.getStringArray(typesResId);
														
							Playlist.PlaylistExpander exp = expander;
							// Only the tracks come from the resources. Name, id, metadata,
							// attributes, options, extras and the screen's class name come from
							// the partial playlist.
							exp.metadata = partialPlaylist.metadata;
							exp.attributes = partialPlaylist.attributes;
							exp.options = partialPlaylist.options;
							exp.extras = partialPlaylist.extras;
							exp.activityClassName = partialPlaylist.activityClassName;
							
							// Add all the values from the array resources
							fullPlaylist = exp.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// Cancellation is checked before the null result, so a cancel during building
				// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (fullPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the full playlist, before currentPlaylist is
					// replaced by it.
					AudioService.onPlaylistExpanded(fullPlaylist);
					
					if (fullPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The full playlist replaces the partial one before the broadcast, so
						// receivers read the expanded version.
						currentPlaylist = fullPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
								
					if (save)
					{
						// The save runs on this same worker thread after the expanded broadcast,
						// so status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(fullPlaylist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Whatever currentPlaylist holds when this intent is handled is saved, for example
				// the expanded playlist if an expand ran before.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Service-level cancellation (see onStartCommand)

			}
		}
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed, and leaves
	 * the matching status behind. For example, with a maximum age of 86400000 and a file created
	 * 25 hours ago, the age is 90000000, which exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		storage = new Playlist.PlaylistStorage();

		if (storage != null)
		{	
			try
			{
				long createdTimestamp;
				// The time is taken before reading, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();

				storage.load(this, filename);

				if (storage.isCancelled() || storage.hasFailed())
				{
					// Cancelled or failed. Do nothing
				}
				else
				{
					createdTimestamp = storage.createdMillis;
					long ageMillisecs = now - createdTimestamp;

					// If passed 0, just return the playlist
					if (maxAgeMillisecs > 0 &&
					    (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						// Cache is stale
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the saver in the field lets a cancel request mark it, while onDestroy leaves
			// it alone because status is SAVING.
			storage = new Playlist.PlaylistStorage(playlist);

			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so the static status readers see each
	 * step as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value, so it gives the last status even after the service is gone, and
	 * UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Reads the status the same way as getStatus and is true only for EXPANDING. The next two
	 * helpers also match LOADING or SAVING.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this class, and the caller passes it to startService so that
	 * it is queued for onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Construct an intent that asks this service to load the playlist
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574161_PlaylistManager.class);
		// A maximum age of 0 skips the staleness check
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Receivers tell one failure from another by EXTRA_STATUS. The filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcast);
	}

}
