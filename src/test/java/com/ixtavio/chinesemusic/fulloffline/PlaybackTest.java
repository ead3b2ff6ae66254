/*
 * Drives the two player screens through Robolectric activity controllers and checks the
 * AudioService they start. Each test taps rows, clicks buttons and menu items or sends
 * notification actions, then advances the main looper's clock and reads back views and the service
 * held in Host.audio. setUp calls Host.start() before every test, and leave() stops playback,
 * destroys the screen and calls Host.start() again, so the second screen in a loop meets a new
 * service. open() must run first, because tap, click and text read the screen it stores. Two tests
 * serve an M3U list from a local HttpServer to exercise a REMOTE_LIST track.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService as the two player screens drive it; media play 1.5 s (see Host). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Prefix for AudioService's intent extras; names such as TRACK_INDEX are appended to it.
	 */
	private static final String EXTRA = "com.ixtavio.chinesemusic.fulloffline.extra.";
	/**
	 * Two-entry M3U body: each #EXTINF line gives the title ("One", "Two") of the file on the line
	 * after it.
	 */
	private static final String ENTRIES = "#EXTINF:1,One\none.mp3\n#EXTINF:1,Two\ntwo.mp3\n";

	/**
	 * Set by open() and by the auto-play test; recreate() and leave() act on it.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	/**
	 * Each test starts from a service that Host.start() provides, so state from an earlier test is
	 * not reused.
	 */
	@Before
	public void setUp()
	{
		Host.start();
	}

	@Test
	public void tappingATrackPlaysItAndPauseAndPlayResumeIt() throws Exception
	{
		// Both screens run the same steps; leave() at the end of each pass gives the next screen a
		// fresh service.
		for (Class<? extends Activity> type : new Class[] { Audio574161.class, Audio574168.class })
		{
			open(type);
			tap(1);
			// Row 1 holds a different track on each screen: C5 on Audio574161 and G4 on
			// Audio574168.
			String title = (type == Audio574161.class ? "C5 tone" : "G4 tone");
			assertEquals(title, text(R.id.track_title));
			// 1500 ms is shown as 0:01, so the time text drops the fraction of a second.
			assertEquals("0:01", text(R.id.time_total));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
			// The seek bar's range is the track length in milliseconds.
			assertEquals(1500, seekBar.getMax());
			advance(1000);
			assertTrue(seekBar.getProgress() >= 1000);
			assertEquals("0:01", text(R.id.time_current));

			click(R.id.pause);
			assertTrue(Host.audio.isPaused());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			// 2000 ms is longer than the whole track, so had the pause not held, the track would
			// have ended before Play.
			advance(2000);
			click(R.id.play);
			assertTrue(Host.audio.isPlaying());
			// resumed where it paused, not started over
			assertTrue(Host.audio.getCurrentPosition() >= 1000);
			assertEquals(title, text(R.id.track_title));
			leave();
		}
	}

	/** Started with an AutoPlayTrack, a screen plays it; turned while it plays, it does not start it over. */
	@Test
	public void anAutoPlayTrackPlaysAndTurningTheScreenGoesOn() throws Exception
	{
		for (Class<? extends Activity> type : new Class[] { Audio574161.class, Audio574168.class })
		{
			// AutoPlayTrack 1 makes the screen start row 1 itself, with no tap.
			controller = Robolectric.buildActivity(type, new Intent().putExtra("AutoPlayTrack", 1)).setup();
			screen = controller.get();
			Host.await(() -> Host.audio.isPlaying() && Host.audio.getPlaylist().getCurrentIndex() == 1);
			advance(1000);
			// recreate() destroys the activity and builds a new one, so screen must be read again
			// from the controller.
			controller.recreate();
			screen = controller.get();
			// Delivers whatever the new screen sent to the service; a restart would set the
			// position back below 1000.
			Host.runStartedServices();
			assertTrue(Host.audio.isPlaying() && Host.audio.getCurrentPosition() >= 1000);
			leave();
		}
	}

	@Test
	public void nextAndPreviousPlayTheNeighbouringTracks() throws Exception
	{
		open(Audio574161.class);
		// Row 0 is A4, and Next goes to C5; the bundled order is A4, C5, E5.
		tap(0);
		click(R.id.next);
		Host.await(() -> Host.audio.isPlaying() && "C5 tone".equals(text(R.id.track_title)));
		click(R.id.prev);
		Host.await(() -> Host.audio.isPlaying() && "A4 tone".equals(text(R.id.track_title)));
		// previous on the first track, repeat off: nothing to move to, it keeps playing
		click(R.id.prev);
		assertTrue(Host.audio.isPlaying());
		assertEquals("A4 tone", Host.audio.getNowPlayingText());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception
	{
		open(Audio574161.class);
		tap(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is taken from the shadow and called directly; fromUser true stands in for a
		// drag by the user.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onProgressChanged(seekBar, 1200, true);
		// Runs the work the seek posted before the position and labels are read.
		Host.idle();
		assertEquals(1200, Host.audio.getCurrentPosition());
		assertEquals(1200, seekBar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
		// the code's own progress updates do not seek
		listener.onProgressChanged(seekBar, 300, false);
		assertEquals(1200, Host.audio.getCurrentPosition());
	}

	@Test
	public void theMenusStopStops() throws Exception
	{
		open(Audio574161.class);
		tap(0);
		// The shadow opens the options menu item as a user would; runStartedServices then delivers
		// the stop to the service.
		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.runStartedServices();
		assertTrue(Host.audio.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping removes the player's notification.
		assertEquals(0, shadowOf(notifications()).size());
		// 3000 ms is twice the track length, so nothing plays again on its own after a stop.
		advance(3000);
		assertTrue(Host.audio.isStopped());
	}

	@Test
	public void atTheEndOfTheLastTrackRepeatOffStopsAndRepeatAllStartsOver() throws Exception
	{
		open(Audio574161.class);
		// C5 plays, ends after 1500 ms and hands over to E5, the last track; when E5 ends, repeat
		// off stops playback.
		tap(1);
		advance(1500);
		Host.await(() -> Host.audio.isPlaying() && "E5 tone".equals(text(R.id.track_title)));
		advance(1500);
		assertTrue(Host.audio.isStopped());
		assertEquals("", text(R.id.track_title));

		// With repeat all, E5 ending wraps round to A4, the first track.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		tap(2);
		advance(1500);
		Host.await(() -> Host.audio.isPlaying() && "A4 tone".equals(text(R.id.track_title)));
	}

	@Test
	public void shuffleAndRepeatChangeWhatPlaysNextAndAreKeptWhenTheScreenStartsAgain() throws Exception
	{
		open(Audio574161.class);
		// One click from the default mode gives repeat one.
		click(R.id.indicator_repeat);
		tap(0);
		advance(1500);
		// repeat one: the track starts again instead of C5
		Host.await(() -> Host.audio.isPlaying() && Host.audio.getCurrentPosition() < 500);
		assertEquals("A4 tone", text(R.id.track_title));

		// shuffle reorders at random: shuffle again until E5 follows A4 (sequential order has C5 there)
		Playlist playlist = Host.audio.getPlaylist();
		// Turns shuffle on. Each pass of the loop clicks twice, off and then on, so the list is
		// shuffled again; at most 60 tries. titleAt returns null past the end, which counts as not
		// E5.
		click(R.id.indicator_shuffle);
		for (int i = 0; i < 60 && ! "E5 tone".equals(titleAt(playlist, playlist.getCurrentIndex() + 1)); i++)
		{
			click(R.id.indicator_shuffle);
			click(R.id.indicator_shuffle);
		}
		// The await after Next fails if no shuffle put E5 after A4.
		click(R.id.next);
		Host.await(() -> Host.audio.isPlaying() && "E5 tone".equals(text(R.id.track_title)));

		// the app starts again: a new screen and a new service
		leave();
		// Shuffle and repeat one both come back with the new service: the mode is asserted, and
		// the track that ends starts again.
		open(Audio574161.class);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, Host.audio.getPlaylistMode());
		tap(0);
		// Whatever the shuffle put in row 0; after its 1500 ms it must play again, because repeat
		// one is still on.
		String first = text(R.id.track_title);
		advance(1500);
		Host.await(() -> Host.audio.isPlaying() && Host.audio.getCurrentPosition() < 500);
		assertEquals(first, text(R.id.track_title));
	}

	/** Shuffle on, the rows take the playlist's new order: each row plays the track it shows; so after shuffle off. */
	@Test
	public void afterShuffleEachRowPlaysTheTrackItShows() throws Exception
	{
		for (Class<? extends Activity> type : new Class[] { Audio574161.class, Audio574168.class })
		{
			open(type);
			List<String> before = rows();
			// A shuffle can leave the order as it was, so it is repeated up to 60 times until the
			// order changes.
			for (int i = 0; i < 60 && before.equals(order()); i++)
				shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
			assertNotEquals(before, order());
			assertEachRowPlaysTheTrackItShows();
			click(R.id.indicator_shuffle); // off: the order stays
			assertEachRowPlaysTheTrackItShows();
			leave();
		}
	}

	/**
	 * Rows must match the playlist order exactly, and tapping each row must play the title it
	 * shows; tap() waits for playback each time.
	 */
	private void assertEachRowPlaysTheTrackItShows() throws Exception
	{
		List<String> shown = rows();
		assertEquals(order(), shown);
		for (int row = 0; row < shown.size(); row++)
		{
			tap(row);
			assertEquals(shown.get(row), Host.audio.getCurrentItem().title);
		}
	}

	/** A list entry plays, the list gains an entry before it, Refresh: its row stays marked and Next plays the one after it. */
	@Test
	public void refreshWhileAListEntryPlaysKeepsItsRowAndNext() throws Exception
	{
		for (Class<? extends Activity> type : new Class[] { Audio574161.class, Audio574168.class })
		{
			// The handler reads this reference on every request, so set() changes what the next
			// fetch returns.
			AtomicReference<String> m3u = new AtomicReference<>(ENTRIES);
			// The list is the middle track, so the screen shows 4 rows: the first track, One, Two
			// and the last track.
			HttpServer server = openWithList(type, m3u);
			tap(2);
			assertEquals("Two", Host.audio.getCurrentItem().title);
			// After Refresh the list has 5 rows: first track, Zero, One, Two, last track; Two
			// moves from row 2 to row 3.
			m3u.set("#EXTINF:1,Zero\nzero.mp3\n" + ENTRIES);
			shadowOf(screen).clickMenuItem(R.id.refresh);
			Host.await(() -> list().getAdapter().getItemCount() == 5);
			assertEquals("Two", rows().get(3));
			// The playing marker moves with the playing item to its new row, and the row it left
			// (now One) loses it.
			assertEquals(View.VISIBLE, list().getChildAt(3).findViewById(R.id.row_state).getVisibility());
			assertEquals(View.GONE, list().getChildAt(2).findViewById(R.id.row_state).getVisibility());
			// The entry after Two is now the last track, at row 4.
			String last = rows().get(4);
			click(R.id.next);
			Host.await(() -> Host.audio.isPlaying() && last.equals(Host.audio.getCurrentItem().title));
			leave();
			// The server stops only after leave(), so the stop and the screen's teardown happen
			// while it still answers.
			server.stop(0);
		}
	}

	/** Playing an entry of an expanded list, the notification opens the screen, as for a bundled list. */
	@Test
	public void theNotificationOfAnExpandedListOpensItsScreen() throws Exception
	{
		for (Class<? extends Activity> type : new Class[] { Audio574161.class, Audio574168.class })
		{
			HttpServer server = openWithList(type, new AtomicReference<>(ENTRIES));
			tap(1);
			// Sending the content intent starts an activity; the application's shadow records it
			// as the next started activity.
			shadowOf(Host.audio).getLastForegroundNotification().contentIntent.send();
			assertEquals(type.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
			leave();
			server.stop(0);
		}
	}

	@Test
	public void aTrackThatCannotPlayShowsTheErrorAsTitle() throws Exception
	{
		// an asset the folder does not hold, in a playlist handed to the service
		open(Audio574161.class);
		// The asset folder is the screen's real one, but it holds no missing.mp3, so the player
		// cannot open the file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
		expander.assetFolder = "Audio574161/playlist_1014216_730153_574161";
		// addTracks takes parallel arrays of files, titles, descriptions and types, one entry per
		// track.
		Playlist missing = expander.addTracks(new String[] { "missing.mp3" }, new String[] { "Missing tone" },
				new String[] { "" }, new String[] { "ASSET" }).build();
		Host.audio.setPlaylist(missing);
		// Starts the service with its own play action for track 0 of the playlist just set on it.
		screen.startService(new Intent(Host.audio.getPlayAction(), null, screen, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 0));
		Host.runStartedServices();
		assertTrue(Host.audio.isStopped());
		assertEquals("Unable to play Missing tone", text(R.id.track_title));

		// the player reports an error for the media (Audio574168's receiver)
		leave();
		// Every media player created after this lasts 1500 ms and reports an error 500 ms in.
		// leave() runs first, so the earlier screen's player is not given this info.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1500, 0);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		open(Audio574168.class);
		tap(1);
		// 500 ms reaches the scheduled error.
		advance(500);
		Host.await(() -> "Unable to play G4 tone".equals(text(R.id.track_title)));
		assertTrue(Host.audio.isStopped());
	}

	@Test
	public void theNotificationsButtonsActOnThePlayer() throws Exception
	{
		open(Audio574161.class);
		tap(0);
		Notification playing = shadowOf(Host.audio).getLastForegroundNotification();
		assertEquals("A4 tone", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The content intent opens Audio574161 and carries fromNotification set to true.
		Intent open = shadowOf(playing.contentIntent).getSavedIntent();
		assertEquals(Audio574161.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(playing, "Pause");
		assertTrue(Host.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused, the notification is read from the NotificationManager under id 1 rather
		// than as the last foreground notification.
		send(shadowOf(notifications()).getNotification(1), "Play");
		assertTrue(Host.audio.isPlaying());
		send(shadowOf(Host.audio).getLastForegroundNotification(), "Next");
		Host.await(() -> Host.audio.isPlaying() && "C5 tone".equals(text(R.id.track_title)));
		send(shadowOf(Host.audio).getLastForegroundNotification(), "Stop");
		assertTrue(Host.audio.isStopped());
		// Stop from the notification clears every notification, as the menu's stop does.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void aPlaySentByAFinishedDownloadLoadsThePlaylistAndPlaysTheTrack() throws Exception
	{
		// a playlist saved through the screen's manager, as the screen builds it
		Context app = RuntimeEnvironment.getApplication();
		// Built as the screen builds its playlist, with the asset folder and activity class the
		// saved file must keep.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.assetFolder = "Audio574161/playlist_1014216_730153_574161";
		expander.activityClassName = Audio574161.class.getName();
		Playlist saved = expander.addTracks(app, R.array.Audio574161_track_files, R.array.Audio574161_track_titles,
				R.array.Audio574161_track_descriptions, R.array.Audio574161_track_types).build();
		Audio574161_PlaylistManager.setCurrentPlaylist(saved);
		// SAVE writes the playlist to the named file; current is then cleared, so PLAY has to load
		// it from that file.
		app.startService(new Intent(Audio574161_PlaylistManager.getActionPrefix() + "action.SAVE", null, app,
				Audio574161_PlaylistManager.class).putExtra(Audio574161_PlaylistManager.EXTRA_FILENAME, "Audio574161_playlist.json"));
		Host.runStartedServices();
		Audio574161_PlaylistManager.setCurrentPlaylist(null);

		// the intent the screen hands to the download (context menu, download and play)
		Intent play = new Intent("com.ixtavio.chinesemusic.fulloffline.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 2)
				.putExtra(EXTRA + "PLAYER_TYPE", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", saved.id)
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio574161_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "TITLE", "E5 tone")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(),
						Audio574161_PlaylistManager.createLoadIntent(app, "Audio574161_playlist.json"), 0));
		// PLAY names the playlist by id and carries a pending intent that loads the saved file, so
		// the service can load it first and then play track 2. Each PendingIntent takes its own
		// request code from RequestCodes.next().
		PendingIntent.getService(app, RequestCodes.next(), play, 0).send();
		Host.await(() -> Host.audio.isPlaying());
		assertEquals("E5 tone", Host.audio.getNowPlayingText());
		// The playing playlist has the saved id, so it came from the file.
		assertEquals(saved.id, Host.audio.getPlaylist().id);
	}

	/** Starts a screen as the launcher does and lays out its list. */
	private void open(Class<? extends Activity> type)
	{
		// setup() runs create, start and resume; list() then lays out the rows so getChildAt finds
		// them.
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		list();
	}

	/**
	 * Opens the screen with a list (REMOTE_LIST) served on 127.0.0.1 between its first and last
	 * track; the screen's manager expands it into the list's entries.
	 */
	private HttpServer openWithList(Class<? extends Activity> type, AtomicReference<String> m3u) throws Exception
	{
		// Port 0 lets the system pick a free port; Host.url builds the address from the server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = m3u.get().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The screen's first and third bundled tracks stay, and the middle track becomes a
		// REMOTE_LIST entry at the server. TrackArrays.set comes before open(), so the screen
		// reads these three tracks.
		String name = type.getSimpleName(), pkg = RuntimeEnvironment.getApplication().getPackageName();
		String[] files = res.getStringArray(res.getIdentifier(name + "_track_files", "array", pkg));
		String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", pkg));
		TrackArrays.set(name, new String[] { files[0], titles[0], "", "ASSET" },
				new String[] { Host.url(server, "/list.m3u"), "List", "", "REMOTE_LIST" },
				new String[] { files[2], titles[2], "", "ASSET" });
		open(type);
		// The list is fetched and expanded after the screen opens, so the test waits for the 4
		// rows.
		Host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
		return server;
	}

	/** The screen's list, laid out again. */
	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list is measured and laid out by hand so that it creates child views for its rows.
		// 480 by 800 must hold every row, because rows() reads only child views.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** The titles the rows show. */
	private List<String> rows()
	{
		RecyclerView list = list();
		List<String> titles = new ArrayList<>();
		// Reads child views, that is the rows on screen, as opposed to order(), which reads
		// adapter items.
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return titles;
	}

	/** The titles in the screen's playlist order. */
	private List<String> order()
	{
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			titles.add(adapter.getItem(i).title);
		return titles;
	}

	/** The user stops playback and leaves; a new service stands for the app's next start. */
	private void leave() throws Exception
	{
		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.runStartedServices();
		// The controller is taken through pause, stop and destroy in that order, as the system
		// would end the screen.
		controller.pause().stop().destroy();
		Host.start();
	}

	private void tap(int row) throws Exception
	{
		// Waiting for a position under 500 ms makes sure the tapped track has just begun and is
		// not the one that played before.
		list().getChildAt(row).performClick();
		Host.await(() -> Host.audio.isPlaying() && Host.audio.getCurrentPosition() < 500);
	}

	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		// Clicks that send intents to the service take effect only once the started services run.
		Host.runStartedServices();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void advance(long millis)
	{
		// Moves the paused main looper's clock forward and runs every task that falls due,
		// including the player's progress and end events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String titleAt(Playlist playlist, int index)
	{
		AudioItem item = playlist.getItem(index);
		// An index past the end gives null here, so callers can compare it without checking.
		return (item != null ? item.title : null);
	}

	private NotificationManager notifications()
	{
		return (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Touches the notification's button with this title. */
	private static void send(Notification notification, String button) throws Exception
	{
		// Action titles are CharSequences, hence contentEquals; every action with that title is
		// sent.
		for (Notification.Action action : notification.actions)
		{
			if (button.contentEquals(action.title))
				action.actionIntent.send();
		}
		Host.runStartedServices();
	}
}
