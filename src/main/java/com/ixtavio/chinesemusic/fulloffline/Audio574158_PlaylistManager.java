/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A successfully loaded or expanded playlist is
 * kept in the static currentPlaylist, which other classes read and replace through the static
 * accessors. Each status change is written to shared preferences, so getStatus and its helpers can
 * answer from any component. A CANCEL intent is acted on in onStartCommand on the main thread,
 * even while work is running: it sets the volatile cancelled flag and cancels the storage or
 * expand task in flight, and onHandleIntent checks both after a task returns.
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

public class Audio574158_PlaylistManager
extends IntentService {
    /**
     * Set by a CANCEL intent on the main thread and read by the worker; nothing in this class
     * clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a service instance. LOAD and EXPAND replace it only on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Holds the storage task for either a load or a save, so cancellation reaches whichever of the
     * two ran last.
     */
    private volatile Playlist.PlaylistStorage loadTask;
    /**
     * Mirrors the last value passed to setStatus; the static queries read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio574158_PlaylistManager() {
        super("Audio574158_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the storage task is never marked cancelled here; a pending or
        // running load is, and a pending or running expansion is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isPending() || this.loadTask.isRunning())) {
            this.loadTask.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // onHandleIntent is still busy with an earlier request; the CANCEL intent is still handed
        // to super afterwards.
        if (intent != null && "com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loadTask != null) {
                this.loadTask.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day (86,400,000 ms); createLoadIntent sends 0, which
            // turns the age check off.
            long maxAgeMillis = intent.getLongExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty file name fails at once with ERROR_LOADING and an ERROR
            // broadcast.
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Any cancellation seen after loading wins over the result: status becomes
            // CANCELLED_LOADING and an ERROR broadcast goes out, even if a playlist was read.
            if (!this.cancelled && (this.loadTask == null || !this.loadTask.isCancelled()) && (this.expandTask == null || !this.expandTask.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        intent = new Intent();
                        intent.setAction("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one before the broadcast is
                        // sent.
                        currentPlaylist = playlist;
                        intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", fileName);
                        intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(intent);
                    }
                    return;
                }
                // A null result goes out as PLAYLIST_NOT_LOADED with the status left by
                // loadPlaylist: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the storage
                // task reported failure without an exception.
                intent = new Intent();
                intent.setAction("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.STATUS", this.status.name());
                intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
            return;
        } else if ("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the current playlist; with none, it ends in ERROR_EXPANDING and
            // an ERROR broadcast carrying neither file name nor id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each of the four extras names a string-array resource and defaults to 0 when
                // missing, so callers must supply every id.
                int filesResId = intent.getIntExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off here; a null one passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A cancel that arrived before this request started stops it before any resources
                // are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expandTask;
                            // The expanded playlist takes its author, category, language and image
                            // from the current playlist; its id and name come from the expander
                            // constructor.
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.language = playlist.language;
                            expander.image = playlist.image;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build returns, so a cancel that lands during building discards the
                // result instead of publishing it.
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the new playlist before currentPlaylist is replaced
                    // and before the broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs in this same worker call, after the EXPANDED broadcast, and
                    // reports its own SAVED or ERROR_SAVING outcome.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            return;
        } else if ("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Writes whatever playlist is current when this intent is handled; a null playlist or
            // a missing file name ends in ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME"));
            return;
        } else {
            // Cancel requests are handled in onStartCommand
            "com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Loads through a new storage task kept in loadTask so that cancellation can reach it, and
     * returns null on cancellation, reported failure, staleness or I/O error. The clock is read
     * before loading, so reading time does not count toward age. Example: with maxAgeMillis
     * 86,400,000, a file created 90,000,000 ms before now is STALE, and a creation time later than
     * now is also stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loadTask = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (this.loadTask == null) return playlist;
        try {
            long now = System.currentTimeMillis();
            this.loadTask.load(this, fileName);
            if (this.loadTask.isCancelled()) return playlist;
            {
                if (this.loadTask.hasFailed()) {
                    return playlist;
                }
                long age = now - this.loadTask.createdMillis;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loadTask.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // Runs before onHandleIntent checks for cancellation, so AudioService hears of the
                // playlist even when the load is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException fileNotFoundException) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Writes through a new storage task kept in loadTask, which onDestroy leaves alone while
     * status is SAVING. Success sends PLAYLIST_SAVED with the file name; a null playlist, a null
     * or empty name, or an IOException each end in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loadTask = new Playlist.PlaylistStorage(playlist);
            if (this.loadTask == null) {
                return;
            }
            try {
                this.loadTask.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously on the calling thread, so the new status is stored before the
     * worker goes on to its next step.
     */
    private void setStatus(PlaylistStatus loadStatus) {
        this.status = loadStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (preferences != null && (editor = preferences.edit()) != null) {
            editor.putString("STATUS", loadStatus.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus loadStatus = defaultStatus;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            loadStatus = defaultStatus;
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", defaultStatus.name());
                loadStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return loadStatus;
    }

    /**
     * This check and the two after it read the persisted status, so they need only a context, not
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (PlaylistStatus.EXPANDING == Audio574158_PlaylistManager.getStatus(contextWrapper)) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = Audio574158_PlaylistManager.getStatus(contextWrapper);
        if (loadStatus != PlaylistStatus.LOADING && loadStatus != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = Audio574158_PlaylistManager.getStatus(contextWrapper);
        if (loadStatus != PlaylistStatus.SAVING && loadStatus != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    /**
     * Sets the maximum age to 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.action.LOAD", null, context, Audio574158_PlaylistManager.class);
        intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The current status name is always attached; the file name and playlist id only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The prefix is shared by every action and broadcast name this class uses, but not by its
     * extra keys.
     */
    public static String getActionPrefix() {
        return "com.example.chinesemusic.fulloffline.Audio574158.PlaylistManager.";
    }

}
