/*
 * Drives one MediaPlayer through the current track of a Playlist. Commands arrive as startService
 * intents (play, pause, stop, previous, next) or as direct calls from bound screens; each playback
 * change goes through setState, which mirrors the state into the playlist, sends a STATE_CHANGED
 * local broadcast and refreshes the notification. A track is read from the playlist's asset
 * folder, from a cached file, or streamed from its URL. Playlist managers hand in loaded or
 * expanded playlists through static callbacks on worker threads; these are posted to the main
 * thread, where a matching copy replaces the held one with the current track kept. A finished
 * track either stops the service or schedules the next one after transitionDelay.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. The screens bind it, hand it their
 * playlist and start it with the actions below; it reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from playCurrent until onPrepared; Stopped follows stop() and is the
	 * starting value.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	// Actions (START is the bind action and needs no handling)
	private static final String ACTION_PREFIX = "com.ixtavio.chinesemusic.fulloffline.audio.action.";
	/**
	 * The notification buttons send these same actions back to this service.
	 */
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String EXTRA_PREFIX = "com.ixtavio.chinesemusic.fulloffline.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Together with the playlist id and the load intent, lets a PLAY name a playlist the service
	 * does not hold; the prefix forms the manager's PLAYLIST_LOADED action.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	/**
	 * The key under which a manager's PLAYLIST_LOADED broadcast carries its playlist id; checked
	 * against the requested id.
	 */
	private static final String MANAGER_EXTRA_PLAYLIST_ID = "com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Each outgoing action is this prefix plus a name such as "STATE_CHANGED", with
	 * CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_PREFIX = "com.ixtavio.chinesemusic.fulloffline.broadcast.";

	private static final String CHANNEL_ID = "audio_player";
	/**
	 * One id for startForeground, notify and cancel, so the playing and paused notifications
	 * replace each other.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The playlist a manager loaded or expanded last (set on its worker thread). */
	private static volatile Playlist loadedPlaylist;
	/** The running service, or null. */
	private static volatile AudioService instance;

	/** Milliseconds before an automatic move to the next track. */
	public int transitionDelay;

	/**
	 * Runs the delayed transition and the posted playlist swaps on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable transition = new Runnable()
	{
		@Override
		public void run()
		{
			// By now onCompletion has already moved the playlist's index, so this plays the next
			// track.
			playCurrent();
		}
	};

	private LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	private MediaPlayer player;
	private Playlist playlist;
	/** The track loaded into the player; the playlist's index may move on before it. */
	private AudioItem currentItem;
	/**
	 * Kept equal to playlist.playerState by setState.
	 */
	private State state = State.Stopped;
	/**
	 * Set in playCurrent; stop() does not reset it, which is why isStreaming also checks isActive.
	 */
	private boolean streaming;
	/**
	 * Taken from the last PLAY intent (default 0) and echoed in each STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * At most one load waits at a time; a new loadAndPlay drops the previous receiver.
	 */
	private BroadcastReceiver loadReceiver;
	/**
	 * True between onCompletion's move and the delayed playCurrent; setTransitionPending(false)
	 * uses it to decide whether to stop.
	 */
	private boolean transitionPending;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Set last, so takePlaylist posts only to a service whose broadcaster and handler are
		// ready.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		// Cleared first, so later worker-thread callbacks no longer post to this service.
		instance = null;
		handler.removeCallbacks(transition);
		if (loadReceiver != null)
			broadcaster.unregisterReceiver(loadReceiver);
		releasePlayer();
		if (playlist != null)
			playlist.playerState = State.Stopped;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or any other action, including the bind action, does nothing.
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action))
		{
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.movePrevious())
				playCurrent();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.moveNext(Playlist.ChangeReason.MANUAL))
				playCurrent();
		}
		// Not restarted by the system after its process is killed.
		return START_NOT_STICKY;
	}

	private void play(Intent intent)
	{
		// Read before any early return, so even a PLAY that plays nothing changes the player type
		// that STATE_CHANGED reports.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

		// Sent by a finished download: the playlist may have to be loaded first
		if (playlistId != null && managerPrefix != null && loadIntent != null
				&& (playlist == null || ! playlistId.equals(playlist.id)))
		{
			// Taken only with all three extras and a playlist other than the held one; the same id
			// falls through to a normal play.
			loadAndPlay(playlistId, managerPrefix, loadIntent, intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			return;
		}

		if (playlist == null)
			return;
		// Without a track index extra the current index is used, so a bare PLAY such as the
		// notification's resumes or replays the current track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		// Resumes only when the paused player holds the same type and uri as the target; matches
		// gives false for null, so any other target rebuilds the player.
		if (state == State.Paused && currentItem != null && currentItem.matches(playlist.getItem(index)))
		{
			// resume the paused track
			playlist.setCurrentIndex(index);
			player.start();
			setState(State.Playing);
		}
		else if (playlist.isValidIndex(index))
		{
			// An invalid index is ignored and the current playback goes on unchanged.
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	/**
	 * Sends the manager's load intent and plays the track once the manager reports the playlist
	 * with this id as loaded.
	 */
	private void loadAndPlay(final String playlistId, String managerPrefix, PendingIntent loadIntent, final int index)
	{
		if (loadReceiver != null)
			broadcaster.unregisterReceiver(loadReceiver);
		loadReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Playlist loaded = loadedPlaylist;
				// Both the broadcast's id and the static loadedPlaylist must name the requested
				// playlist; loadedPlaylist is read at receipt, after the worker thread stored it.
				if (! playlistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))
						|| loaded == null || ! playlistId.equals(loaded.id))
					return;
				// One-shot: the receiver removes itself once its playlist has arrived.
				broadcaster.unregisterReceiver(this);
				loadReceiver = null;
				playlist = loaded;
				// -1 (no index extra) means the loaded playlist's own current index.
				int trackIndex = (index >= 0 ? index : loaded.getCurrentIndex());
				if (loaded.isValidIndex(trackIndex))
				{
					loaded.setCurrentIndex(trackIndex);
					playCurrent();
				}
			}
		};
		// With prefix "p." the action is "p.broadcast.PLAYLIST_LOADED"; the category lets
		// broadcasts carrying CATEGORY_DEFAULT match, since every category of an intent must
		// appear in the filter.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before sending, so a load that finishes at once is not missed.
		broadcaster.registerReceiver(loadReceiver, filter);
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled load intent starts nothing and reports nothing.
			broadcaster.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	/** Loads the playlist's current track into a new player and prepares it. */
	private void playCurrent()
	{
		// Drops a pending auto-advance so it cannot replace the track chosen now.
		handler.removeCallbacks(transition);
		transitionPending = false;
		AudioItem item = (playlist != null ? playlist.getCurrentItem() : null);
		if (item == null)
		{
			// No current track, as at an empty playlist or an index past the end, stops the
			// service.
			stop();
			return;
		}
		// Each track gets a fresh MediaPlayer; the old one is released first.
		releasePlayer();
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			File cached;
			if (item.isAsset())
			{
				// Folder "a" and uri "b.mp3" open "a/b.mp3"; the player reads from the
				// descriptor's offset and length within the APK.
				AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else if ((cached = AudioCacheService.findCachedFile(item.uri)) != null)
			{
				// A cached copy is preferred over the network.
				player.setDataSource(cached.getPath());
			}
			else
			{
				player.setDataSource(item.uri);
				streaming = true;
			}
		}
		catch (IOException e)
		{
			// currentItem is already set, so fail() can name the track.
			fail();
			return;
		}
		setState(State.Preparing);
		// Both broadcasts go out while Preparing, before playback starts.
		broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
		broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		// onPrepared or onError follows.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// On a move the finished player and Playing state remain until the delayed playCurrent;
		// with no next track the service stops.
		if (playlist != null && playlist.moveNext(Playlist.ChangeReason.AUTOMATIC))
			setTransitionPending(true);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error handled, so onCompletion is not also called.
		return true;
	}

	/** Stops and reports that the current track cannot be played. */
	private void fail()
	{
		// titleOf is used directly because getNowPlayingText is empty once stop() has set Stopped.
		String title = (currentItem == null ? "" : titleOf(currentItem));
		stop();
		broadcaster.sendBroadcast(broadcast("ERROR").putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
	}

	private void pause()
	{
		// Only a Playing player pauses; a pause while Preparing is ignored.
		if (state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop()
	{
		handler.removeCallbacks(transition);
		transitionPending = false;
		releasePlayer();
		setState(State.Stopped);
		// Ends only the started state; bound screens keep the service alive.
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		// Set before broadcasting so receivers that call back into the service see the new state.
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		broadcaster.sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
		updateNotification();
	}

	private Intent broadcast(String name)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Foreground with a notification while playing; notification only when paused; none when stopped. */
	private void updateNotification()
	{
		// Stopped removes both foreground status and the notification.
		if (state == State.Stopped)
		{
			stopForeground(true);
			notificationManager.cancel(NOTIFICATION_ID);
			return;
		}
		boolean paused = (state == State.Paused);
		// The three buttons use request codes 1 to 3 and the content intent 4, so their
		// PendingIntents stay distinct.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.addAction(0, getString(paused ? R.string.notification_action_play : R.string.notification_action_pause),
						serviceIntent(1, paused ? ACTION_PLAY : ACTION_PAUSE))
				.addAction(0, getString(R.string.notification_action_next), serviceIntent(2, ACTION_NEXT))
				.addAction(0, getString(R.string.notification_action_stop), serviceIntent(3, ACTION_STOP));
		if (playlist != null && playlist.activityClassName != null)
		{
			Intent open = new Intent().setClassName(this, playlist.activityClassName)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 4, open, 0));
		}
		if (paused)
		{
			// Paused leaves foreground but keeps the notification, re-posted with a Play button.
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
		else
			startForeground(NOTIFICATION_ID, builder.build());
	}

	private PendingIntent serviceIntent(int requestCode, String action)
	{
		return PendingIntent.getService(this, requestCode, new Intent(action, null, this, AudioService.class), 0);
	}

	private static String titleOf(AudioItem item)
	{
		// Same rule as the list rows: an empty or null title falls back to the uri.
		return (item.title != null && item.title.length() > 0 ? item.title : item.uri);
	}

	/** Called on a manager's worker thread with the playlist it loaded. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		takePlaylist(playlist);
	}

	/** Called on a manager's worker thread with the playlist it expanded. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		takePlaylist(playlist);
	}

	private static void takePlaylist(final Playlist newPlaylist)
	{
		// Stored even with no service running, so a later loadAndPlay receiver can pick it up.
		loadedPlaylist = newPlaylist;
		final AudioService service = instance;
		if (service != null)
		{
			// The swap is posted to the main thread, where playlist is read and written.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.replacePlaylist(newPlaylist);
				}
			});
		}
	}

	/** Takes a new copy of the playlist it plays, keeping the current track and the player state. */
	private void replacePlaylist(Playlist newPlaylist)
	{
		// Ignored when empty, when nothing is held, when it is the same object (isSame), or when
		// matches rejects it as another playlist.
		if (newPlaylist == null || newPlaylist.size() == 0 || playlist == null
				|| playlist.isSame(newPlaylist) || ! playlist.matches(newPlaylist))
			return;
		AudioItem item = playlist.getCurrentItem();
		if (item != null)
		{
			// Found first as the same item, then by uri; if both fail the new copy keeps its own
			// index.
			int index = newPlaylist.indexOf(item);
			if (index == -1)
				index = newPlaylist.indexOfUri(item.uri);
			if (newPlaylist.isValidIndex(index))
				newPlaylist.setCurrentIndex(index);
		}
		// The new copy carries the player state so screens drawing from it show the current
		// track's state.
		newPlaylist.playerState = state;
		playlist = newPlaylist;
	}

	/**
	 * True schedules the automatic move to the playlist's (already moved) current track after
	 * transitionDelay ms; false cancels a scheduled one, which leaves the finished player stopped.
	 */
	public void setTransitionPending(boolean pending)
	{
		// Read before being overwritten, so cancelling stops only when a transition was actually
		// waiting.
		boolean wasPending = transitionPending;
		handler.removeCallbacks(transition);
		transitionPending = pending;
		if (pending)
			handler.postDelayed(transition, transitionDelay);
		else if (wasPending)
			stop();
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/** A track is loaded: Preparing, Playing or Paused. */
	public boolean isActive()
	{
		// Preparing counts as active.
		return state != State.Stopped;
	}

	/** Active on a remote uri, neither an asset nor a cached file. */
	public boolean isStreaming()
	{
		return isActive() && streaming;
	}

	private boolean isPrepared()
	{
		// Preparing is excluded because a player that is not yet prepared has no duration or
		// position to give.
		return state == State.Playing || state == State.Paused;
	}

	public int getDuration()
	{
		// -1 means no prepared player; getCurrentPosition uses the same rule.
		return (isPrepared() ? player.getDuration() : -1);
	}

	public int getCurrentPosition()
	{
		return (isPrepared() ? player.getCurrentPosition() : -1);
	}

	public void seekTo(int ms)
	{
		if (isPrepared())
		{
			player.seekTo(ms);
			// The broadcast carries the requested ms, not a position read back from the player.
			broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA_SEEK_POSITION, ms));
		}
	}

	public String getNowPlayingText()
	{
		return (state == State.Stopped || currentItem == null ? "" : titleOf(currentItem));
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		// A plain assignment: no broadcast, no playerState copy, and the player keeps playing the
		// old currentItem.
		this.playlist = playlist;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// With no playlist the modes read as OFF and SEQUENTIAL.
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		return (playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL);
	}

	public String getPlayAction()
	{
		// Lets screens build command intents without the private action constants.
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
