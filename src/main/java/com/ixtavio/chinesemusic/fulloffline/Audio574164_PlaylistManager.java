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
 * Loads, expands and saves playlists in a background thread, notifying interested parties as
 * things happen.
 */
public class Audio574164_PlaylistManager extends IntentService {

  /**
   * The name given to super is the name of the worker thread that runs onHandleIntent.
   */
  public Audio574164_PlaylistManager() {
    super("Audio574164_PlaylistManager");
  }

  /**
   * Every action and broadcast string in this class begins with this prefix.
   */
  public static String getActionPrefix() {
    return "com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.";
  }
  /**
   * The playlist currently being loaded/expanded if any.
   */
  private static Playlist currentPlaylist;
  /**
   * The powerhouse of loading and saving playlists.
   */
  private volatile Playlist.PlaylistStorage loader;
  /**
   * The builder that expands a loaded playlist into a full playlist.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * The state machine behind loading/saving/expanding
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set when a cancel command has been received.
   */
  private volatile boolean cancelled;
  /**
   * Used to broadcast results to the userInterface.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Shared across service instances and callers. LOAD and EXPAND replace it before they broadcast,
   * and EXPAND and SAVE read it.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist curPlaylist) {
    currentPlaylist = curPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * When the service is destroyed, stop any loading or expanding that is still in progress.
   */
  @Override
  public void onDestroy() {
    // A loader in use for saving is left alone, so destroying the service does not mark a save in
    // progress as cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() == true || loader
        .isRunning() == true)) {
      loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
    }
    // Stop expanding.
    if (expander != null && (expander.isPending() == true || expander.isRunning() == true)) {
      expander.cancel();
    }

    super.onDestroy();
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL takes effect while
    // onHandleIntent is still busy on the worker thread.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.action.CANCEL".equals(action)) {
        // Never reset, so every later command handled by this instance sees itself as cancelled.
        cancelled = true;
        if (loader != null) {
          // Stop loading.
          loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
        }
        if (expander != null) {
          // Stop expanding.
          expander.cancel();
        }
        // The cancellation in onDestroy runs after this as well.
        this.stopSelf();
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles commands for playlists (save, load and expand), provided by putExtra-ged values in the
   * passed-in intent.
   *
   * @param intent An intent designed to be passed to the onHandleIntent() method.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.action.LOAD".equals(action)) {
        // This is a load command.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent
            .getStringExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME");
        // With no extra, the limit is 86,400,000 ms (24 hours). createLoadIntent passes 0, which
        // means no limit.
        long maxPlaylistAgeMillisecs = intent
            .getLongExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        // A null filename gives an error broadcast with no FILENAME extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
        // Cancellation is checked after loading and wins over any playlist that was loaded.
        if (cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander
            .isCancelled() == true)) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (loadedPlaylist != null) {
          if (loadedPlaylist != null) {
            // A playlist has been loaded successfully.
            Intent broadcastReceiverIntent = new Intent();
            broadcastReceiverIntent
              .setAction("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            Audio574164_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
            broadcastReceiverIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME",
              filename);
            broadcastReceiverIntent
                .putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID",
                    loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
          }
        } else {
          // No playlist - send status to interested parties.
          Intent broadcastReceiverIntent =
              new Intent();
          broadcastReceiverIntent
              .setAction("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status from loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells
          // receivers why no playlist came back. It stays LOADING if the loader was cancelled or
          // failed.
          broadcastReceiverIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.STATUS",
              status.name());
          broadcastReceiverIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME",
              filename);
          this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
        }
      } else if ("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.action.EXPAND".equals(action)) {
        // Expand a loaded playlist.
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs an earlier successful LOAD to have set the current playlist.
        Playlist partialPlaylist = getCurrentPlaylist();
        if (partialPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String partialPlaylistId = partialPlaylist.id;
        // Each of the four ids must name a string array resource. The 0 default names none.
        int playlistFilesResId = intent.getIntExtra(
            "com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILES_RES_ID", 0);
        int playlistTitlesResId = intent.getIntExtra(
            "com.example.chinesemusic.fulloffline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int playlistDescriptionsResId = intent
            .getIntExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int playlistTrackTypesResId = intent
            .getIntExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME");
        // An empty filename turns off saving. A null filename passes this test, but savePlaylist
        // then reports ERROR_SAVING.
        boolean shouldBeSaved = ((!"".equals(filename)) && intent.getBooleanExtra
            ("com.example.chinesemusic.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist expandedPlaylist = null;
        // If already cancelled, the cancel alone is reported and no builder is created.
        if (cancelled == true) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, partialPlaylist.id);
          return;
        } else if (partialPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            this.expander =
                new Playlist.PlaylistExpander
                    (partialPlaylist.id, partialPlaylist.name);
            if (this.expander != null) {
              // Read the track details from the resources.
              String[] tracksFileNames = getResources().getStringArray(playlistFilesResId);
              String[] trackTitles = getResources().getStringArray(playlistTitlesResId);
              String[] trackDescriptions = getResources().getStringArray
                  (playlistDescriptionsResId);
              final String[] trackTypeNames = res.getStringArray(playlistTrackTypesResId);

              expander.creator = partialPlaylist.creator;
              expander.category = partialPlaylist.category;
              expander.description = partialPlaylist.description;
              expander.artwork = partialPlaylist.artwork;

              // N.B. may well be null
              expandedPlaylist = expander
                  .addTracks(tracksFileNames, trackTitles, trackDescriptions, trackTypeNames)
                  .build();
            }
          }
        }

        // Cancellation during the build wins over a built playlist.
        if (expander != null && expander.isCancelled() == true) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, partialPlaylistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null) {
            // A playlist has been expanded successfully.
            Intent broadcastReceiverIntent = new Intent();
            broadcastReceiverIntent
                .setAction("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the partial one before receivers are told.
            Audio574164_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            broadcastReceiverIntent
                .putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID",
                    expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
          }

          // Runs after the EXPANDED broadcast. savePlaylist sends its own SAVED or ERROR
          // broadcast.
          if (shouldBeSaved == true) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, partialPlaylistId);
        }
      } else if ("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.action.SAVE".equals(action)) {
        // Save a loaded playlist.
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current. A null playlist or a missing filename ends in ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.action.CANCEL".equals(action)) {
        // Functionality all done in onStartCommand()
      }
    }
  }

  /**
   * Loads the playlist from the specified file, unless it is older than the given age.
   *
   * @param filename                The file to read the playlist from.
   * @param maxPlaylistAgeMillisecs The length of time the playlist is reusable, in milliseconds; no
   *                                limit if not positive.
   */
  private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
    Playlist loadedPlaylist = null;
    // A fresh loader replaces any earlier one, so CANCEL and onDestroy act on this load.
    this.loader = new Playlist.PlaylistStorage();
    if (loader != null) {
      try {
        // Taken before loading, so the time spent reading does not count toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If neither cancelled nor failed, use the playlist unless it is too old.
        if (loader.isCancelled() == false && loader.hasFailed() == false) {
        long millisecsSinceLastUpdate = now - loader.createdMillis;
          // A negative age means a lastUpdated in the future, which counts as stale. Example: max
          // 86,400,000 and last update 25 h ago gives 90,000,000 > max, so STALE.
          if (maxPlaylistAgeMillisecs > 0 && (millisecsSinceLastUpdate < 0
              || millisecsSinceLastUpdate > maxPlaylistAgeMillisecs)) {
            // The playlist must be replaced
            setStatus(PlaylistStatus.STALE);
          } else {
            // The playlist is pretty fresh
            loadedPlaylist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The status is FRESH before AudioService is notified.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // Caught before IOException because FileNotFoundException is a subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  /**
   * Save the specified playlist.
   *
   * @param playlist The playlist to save.
   * @param filename The file to save the playlist to.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Saving needs a playlist and a non-empty filename. Anything else falls through to the error
    // at the end.
    if (playlist != null && filename != null && !"".equals(filename)) {
      // Commence saving the playlist.
      setStatus(PlaylistStatus.SAVING);
      // Replaces the load loader. onDestroy skips cancelling it while the status is SAVING.
      this.loader = new Playlist.PlaylistStorage(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastReceiverIntent = new Intent();
        broadcastReceiverIntent
            .setAction("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastReceiverIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
        // Returns so the error status and broadcast below are skipped.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException while saving.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Set the current status of the playlist work and store it in the shared preferences.
   *
   * @param newStatus An enum specifying the current status, e.g. "FRESH". Never null.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // Kept in the field for broadcasts and in preferences for getStatus. The value persists across
    // process restarts, so a status such as LOADING can outlive the work that set it.
    status = newStatus;
    SharedPreferences prefs = this
        .getSharedPreferences("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS",
            newStatus.name());
        // commit writes before returning, so a receiver reading getStatus after the next broadcast
        // sees this value.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Obtain the current status of the playlist work from the shared preferences.
   *
   * @param context The context whose shared preferences hold the status.
   * @return The current status, or UNKNOWN if none is stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    // valueOf throws if the stored name is not a constant, so renaming an enum constant breaks
    // statuses that are already stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context
        .getSharedPreferences("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs
            .getString("STATUS", PlaylistStatus.UNKNOWN
                .name()));
      }
    }
    return status;
  }

  /**
   * Reads the persisted status, not the field of a running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Create an intent for loading the playlist at the specified file.
   *
   * @param context  The context used to address this service.
   * @param filename The file to load the playlist from.
   * @return The load intent, with no age limit.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // An explicit component, so only this service receives the intent.
    Intent loadIntent = new Intent("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.action.LOAD",
        null, context, Audio574164_PlaylistManager.class);
    loadIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", filename);
    // 0 turns off the age check in loadPlaylist.
    loadIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

    return loadIntent;
  }

  /**
   * Broadcasts an error with the current status so that the user can see that something has gone
   * wrong.
   *
   * @param filename   The file being loaded or saved, or null.
   * @param playlistId The identifier of the playlist concerned, or null.
   */
  private void broadcastError(String filename, String playlistId) {
    // Carries the current status, so callers set the status before calling this.
    Intent broadcastReceiverIntent = new Intent();
    broadcastReceiverIntent.setAction("com.example.chinesemusic.fulloffline.Audio574164.PlaylistManager.broadcast.ERROR");
    broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastReceiverIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastReceiverIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastReceiverIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
  }
}
