/*
 * Checks the Track info dialog on both screens; each scenario is a private method that a pair of
 * one-line tests runs once per screen. A scenario first gives the screen a track, either by
 * tagging an asset through the shadow metadata retriever or by handing it a one-track live-stream
 * playlist that points at a local HttpServer. It then chooses Track info, which must show a
 * progress dialog at once, and waits until an AlertDialog replaces it. statusPage builds the
 * stream servers: it counts requests and can hold its answer behind a latch, so a lookup can be
 * cancelled while in flight.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * "Track info" from a track's context menu, on each screen: a file's tags, a live stream's
 * statistics, a stream whose status page fails, cancelling the lookup, turning the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * The stream's title section joins its lines with the platform separator, so expected texts
	 * are built with the same separator.
	 */
	private static final String LF = System.lineSeparator();
	/**
	 * The assertions read these fields as 3 listeners, online, a peak of 10, 100 allowed, 2
	 * unique, 128 kbit/s and then the song title.
	 */
	private static final String STATS = "<html><body>3,1,10,100,2,128,Some Song</body></html>";

	@Before
	public void setUp()
	{
		// Host.start resets shared state, including any TrackArrays override a previous test set.
		Host.start();
		// Robolectric's retriever reads no file; it answers for registered data sources. An asset's
		// descriptor is named here by its offset in the package, which differs per asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
	}

	/**
	 * Row 1 on each screen is the middle tone, and its file is passed so tag can register that
	 * asset.
	 */
	@Test public void fileTrackShowsItsTags61() throws Exception { fileTrackShowsItsTags(Audio574161.class, "C5 tone", "A short 523 Hz tone", "tone_c5.mp3"); }
	@Test public void fileTrackShowsItsTags68() throws Exception { fileTrackShowsItsTags(Audio574168.class, "G4 tone", "A short 392 Hz tone", "tone_g4.mp3"); }
	@Test public void liveStreamShowsSongAndListeners61() throws Exception { liveStreamShowsSongAndListeners(Audio574161.class); }
	@Test public void liveStreamShowsSongAndListeners68() throws Exception { liveStreamShowsSongAndListeners(Audio574168.class); }
	/** Code -3: the page is there but holds no statistics. */
	@Test public void unreadableStatusPageIsNotAskedAgain61() throws Exception { failedStreamIsNotAskedAgain(Audio574161.class, 200); }
	/** Code -1: the page cannot be had. */
	@Test public void missingStatusPageIsNotAskedAgain68() throws Exception { failedStreamIsNotAskedAgain(Audio574168.class, 404); }
	@Test public void cancellingStopsTheLookup61() throws Exception { cancellingStopsTheLookup(Audio574161.class); }
	@Test public void cancellingStopsTheLookup68() throws Exception { cancellingStopsTheLookup(Audio574168.class); }
	@Test public void infoSurvivesTurning61() throws Exception { infoSurvivesTurning(Audio574161.class, "tone_c5.mp3"); }
	@Test public void infoSurvivesTurning68() throws Exception { infoSurvivesTurning(Audio574168.class, "tone_g4.mp3"); }
	@Test public void turningWhileAListScreenFetchesGoesOn61() throws Exception { turningWhileAListScreenFetchesGoesOn(Audio574161.class, "tone_c5.mp3"); }
	@Test public void turningWhileAListScreenFetchesGoesOn68() throws Exception { turningWhileAListScreenFetchesGoesOn(Audio574168.class, "tone_g4.mp3"); }

	private void fileTrackShowsItsTags(Class<? extends Activity> type, String title, String description, String file) throws Exception
	{
		Activity screen = Robolectric.buildActivity(type).setup().get();
		tag(screen, file);
		Dialog info = trackInfo(screen, 1);
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(description, text(info, R.id.description_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("Test Tones", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	private void liveStreamShowsSongAndListeners(Class<? extends Activity> type) throws Exception
	{
		// The screen looks up the stream's statistics at /7.html on the stream's own server.
		HttpServer server = Host.serve("/7.html", 200, "text/html", STATS.getBytes(StandardCharsets.UTF_8));
		Activity screen = Robolectric.buildActivity(type).setup().get();
		loadRadio(screen, Host.url(server, "/stream"));
		Dialog info = trackInfo(screen, 0);
		// The song from the page appears under the station name, separated by a blank line.
		assertEquals("Radio" + LF + LF + "Some Song", text(info, R.id.title_text));
		assertEquals(String.join(LF, "The stream is online", "3 listeners (2 unique)", "Peak listeners: 10",
				"Most listeners allowed: 100", "Bit rate: 128 kbit/s"), text(info, R.id.shoutcast_text));
		// A stream shows no file tags, so the artist section is hidden.
		assertNull(text(info, R.id.artist_text));
		server.stop(0);
	}

	private void failedStreamIsNotAskedAgain(Class<? extends Activity> type, int status) throws Exception
	{
		AtomicInteger asked = new AtomicInteger();
		// The latch count is already 0, so the page answers at once.
		HttpServer server = statusPage(status, "<html><body>no statistics</body></html>", new CountDownLatch(0), asked);
		Activity screen = Robolectric.buildActivity(type).setup().get();
		loadRadio(screen, Host.url(server, "/stream"));
		// Info is opened twice with OK in between; a request count of 1 at the end shows the
		// failed lookup is remembered and not asked again.
		for (int i = 0; i < 2; i++)
		{
			Dialog info = trackInfo(screen, 0);
			assertEquals("Radio", text(info, R.id.title_text));
			assertEquals("Live radio", text(info, R.id.description_text));
			assertNull(text(info, R.id.shoutcast_text));
			((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
			Host.idle();
		}
		assertEquals(1, asked.get());
		server.stop(0);
	}

	private void cancellingStopsTheLookup(Class<? extends Activity> type) throws Exception
	{
		// The page waits on this latch, which keeps the lookup in flight while the progress dialog
		// is cancelled.
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = statusPage(200, STATS, answer, new AtomicInteger());
		Activity screen = Robolectric.buildActivity(type).setup().get();
		loadRadio(screen, Host.url(server, "/stream"));
		chooseTrackInfo(screen, 0);
		// Each screen keeps its own task field, so it is read through the concrete class.
		TrackInfoTask<?> task = screen instanceof Audio574161 ? ((Audio574161) screen).trackInfoTask : ((Audio574168) screen).trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		Host.idle();
		// The server is released only after the cancel so the task can finish; it must end
		// cancelled, and no info dialog may follow the progress dialog.
		answer.countDown();
		Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
		server.stop(0);
	}

	private void infoSurvivesTurning(Class<? extends Activity> type, String file) throws Exception
	{
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		tag(controller.get(), file);
		Dialog before = trackInfo(controller.get(), 1);
		String title = text(before, R.id.title_text);
		// recreate destroys this instance, and the new one must show its own info dialog with the
		// same title and tags while the old one is gone.
		controller.recreate();
		Host.idle();
		Dialog after = ShadowDialog.getLatestDialog();
		assertTrue(after != before && after.isShowing() && !before.isShowing());
		assertEquals(title, text(after, R.id.title_text));
		assertEquals("Tone Maker", text(after, R.id.artist_text));
	}

	/** Turned while the progress shows, a screen whose playlist comes from its manager (a list in it) still reads the file's tags. */
	private void turningWhileAListScreenFetchesGoesOn(Class<? extends Activity> type, String file) throws Exception
	{
		// Every path answers with a one-entry M3U list, which gives the screen's manager a remote
		// list to fetch.
		HttpServer server = Host.serve("/", 200, "audio/x-mpegurl", "#EXTINF:1,One\none.mp3\n".getBytes(StandardCharsets.UTF_8));
		// Row 0 is the remote list and row 1 is the bundled asset whose tags are checked.
		TrackArrays.set(type.getSimpleName(), new String[] { Host.url(server, "/list.m3u"), "List", "", "REMOTE_LIST" },
				new String[] { file, "Tone", "", "ASSET" });
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		// The fetched playlist has to reach the adapter first, since row 1 must exist before it is
		// chosen.
		Host.await(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount() == 2);
		tag(controller.get(), file);
		chooseTrackInfo(controller.get(), 1);
		// The screen is recreated while the progress dialog shows, and the new screen must still
		// end on an info dialog with the asset's artist.
		controller.recreate();
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tone Maker", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
		server.stop(0);
	}

	/** A stream server whose /7.html answers once the gate opens; asked counts the requests. */
	private static HttpServer statusPage(int status, String page, CountDownLatch gate, AtomicInteger asked) throws IOException
	{
		// Paths other than /7.html answer 404 with an empty body; /7.html gets its own handler.
		HttpServer server = Host.serve("/", 404, "text/plain", new byte[0]);
		server.createContext("/7.html", exchange -> {
			// The request is counted before the wait, so it counts even if the gate never opens.
			asked.incrementAndGet();
			try
			{
				gate.await();
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is restored, and the page is still sent.
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return server;
	}

	/** Gives the file in the screen's asset folder its tags, as the device would read them. */
	private static void tag(Activity screen, String file) throws Exception
	{
		String name = screen.getClass().getSimpleName();
		// The same asset path as the ringtone tests build: for Audio574168, substring(5) is
		// "574168".
		String path = name + "/playlist_1014216_730153_" + name.substring(5) + "/" + file;
		long offset;
		try (AssetFileDescriptor fd = screen.getAssets().openFd(path))
		{
			// setUp names each descriptor "apk@" plus its offset, so metadata added under this
			// name is what the retriever returns for this asset.
			offset = fd.getStartOffset();
		}
		DataSource source = DataSource.toDataSource("apk@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	/** Hands the screen a one-track playlist with a live stream, as its playlist manager does. */
	private static void loadRadio(Activity screen, String uri)
	{
		// Each array is one column of the playlist, and index 0 of every column describes the
		// single track.
		Playlist radio = new Playlist.PlaylistExpander(screen).addTracks(new String[] {uri},
				new String[] {"Radio"}, new String[] {"Live radio"}, new String[] {"LIVE_STREAM"}).build();
		if (screen instanceof Audio574161)
			Audio574161_PlaylistManager.setCurrentPlaylist(radio);
		else
			Audio574168_PlaylistManager.setCurrentPlaylist(radio);
		// The action is named after the screen class; sending it makes the screen take up the
		// playlist just stored in its manager.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(screen.getClass().getName()
				+ ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.idle();
	}

	/** "Track info" from the track's context menu: the progress dialog shows at once. */
	private static void chooseTrackInfo(Activity screen, int track)
	{
		// The item's id carries the track position, and the screen's handler is called directly
		// without opening the menu.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
	}

	/** Chooses "Track info" and waits for the info dialog that replaces the progress dialog. */
	private static Dialog trackInfo(Activity screen, int track) throws Exception
	{
		chooseTrackInfo(screen, track);
		Dialog progress = ShadowDialog.getLatestDialog();
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(progress.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a section of the info dialog, or null when the section is hidden. */
	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
