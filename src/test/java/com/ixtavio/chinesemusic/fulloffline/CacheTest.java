package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline cache by use: downloads from a server on 127.0.0.1 through the cache service and the
 * file downloader, deleting, cancelling, saving and loading the cache, and a screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Action prefix of FileDownloader's broadcasts; ACS is the prefix for AudioCacheService's
	 * broadcasts and EXTRA the prefix for the extra keys.
	 */
	private static final String FD = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.";
	private static final String ACS = "com.ixtavio.chinesemusic.fulloffline.AudioCache.broadcast.";
	private static final String EXTRA = "com.ixtavio.chinesemusic.fulloffline.extra.";
	/**
	 * Every action the receiver listens to; an action missing from this array never reaches seen.
	 */
	private static final String[] ACTIONS = { FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "ERROR",
			FD + "CANCELLED", ACS + "DOWNLOADED", ACS + "ALREADY_IN_CACHE", ACS + "DELETED", ACS + "ERROR",
			ACS + "SAVED", ACS + "LOADED" };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order, filled on the main looper as Host.idle or Host.await runs it.
	 */
	private final List<Intent> seen = new ArrayList<>();
	/**
	 * Servers handed out by serve(), kept so that tearDown can stop each one.
	 */
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Bytes of a bundled asset MP3, served as the audio and compared with the cached file.
	 */
	private byte[] audio;

	@Before
	public void setUp() throws Exception
	{
		// Host.start replaces the LocalBroadcastManager singleton, so it must run before the
		// receiver is registered, or the receiver would sit on the discarded instance.
		Host.start();
		audio = app.getAssets().open("Audio574161/playlist_1014216_730153_574161/tone_e5.mp3").readAllBytes();
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS)
			filter.addAction(action);
		// An intent matches only if all its categories are in the filter, so this lets broadcasts
		// that carry CATEGORY_DEFAULT through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				seen.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		for (HttpServer server : servers)
			server.stop(0);
		// Static state outlives a test, so it is reset here.
		Audio574161_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap("Audio574161_cache.dat", null);
	}

	@Test
	public void downloadFetchesTheFileIntoTheCacheAndSendsTheAutoplayIntent() throws Exception
	{
		String url = serveAudio();
		// The service should send this PendingIntent when AUTOPLAY is set; the last assertion of
		// the test looks for its broadcast.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("CacheTest.AUTOPLAY"), 0);
		app.startService(downloadIntent(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		Host.await(() -> last(ACS + "DOWNLOADED") != null);

		assertEquals(url, last(FD + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		// The final PROGRESS reports the whole file: the asset's full byte count.
		assertEquals(audio.length, last(FD + "PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		File file = new File(last(FD + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(file.getPath(), last(ACS + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// The downloaded file must sit directly in the cache map's directory.
		assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		CacheItem item = Host.cache.getCacheItem(url);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertTrue(item.cached);
		assertEquals(file.getName(), item.fileName);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "CacheTest.AUTOPLAY".equals(i.getAction())));
	}

	@Test
	public void aSecondDownloadIsAlreadyInCacheAndDeleteRemovesTheFile() throws Exception
	{
		String url = serveAudio();
		app.startService(downloadIntent(url));
		Host.await(() -> last(ACS + "DOWNLOADED") != null);
		File file = new File(Host.cache.getPath(url));
		// Cleared so that the checks below see only the second request's broadcasts.
		seen.clear();

		app.startService(downloadIntent(url));
		Host.await(() -> last(ACS + "ALREADY_IN_CACHE") != null);
		assertEquals(file.getPath(), last(ACS + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// No DOWNLOADING in the second run shows that no transfer started.
		assertNull(last(FD + "DOWNLOADING"));

		app.startService(new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DELETE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url));
		Host.await(() -> last(ACS + "DELETED") != null);
		assertFalse(file.exists());
		assertFalse(Host.cache.getCacheItem(url).cached);
	}

	@Test
	public void answersThatAreNoAudioFileGiveErrorAndLeaveNoFile() throws Exception
	{
		// A 404 answer, and next a 200 answer of type text/html; each must end as an ERROR without
		// a file being written.
		String missing = serve(Host.serve("/", 404, "text/plain", "gone".getBytes()), "/missing.mp3");
		String page = serve(Host.serve("/", 200, "text/html", "<html>login</html>".getBytes()), "/page.mp3");
		for (String url : new String[] { missing, page })
		{
			seen.clear();
			app.startService(downloadIntent(url));
			Host.await(() -> last(ACS + "ERROR") != null);
			assertEquals(url, last(FD + "ERROR").getStringExtra(EXTRA + "FROM_URI"));
			assertEquals(CacheItem.CacheStatus.ERROR, Host.cache.getCacheItem(url).status);
		}
		// Only the last pass, the HTML page, is checked for the content type named in its message.
		assertTrue(last(FD + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
		// After the failed downloads the cache service has left the foreground.
		assertTrue(shadowOf(Host.cache).isForegroundStopped());

		// no storage: no download starts, and the service does not enter the foreground
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		seen.clear();
		// Calls download directly; the started intents are then delivered by hand.
		Host.cache.download(serveAudio());
		Host.runStartedServices();
		assertNull(last(FD + "DOWNLOADING"));
		assertTrue(shadowOf(Host.cache).isForegroundStopped());
	}

	/** A screen's "Cancel download" ends a slow transfer (1 MiB, 8 KiB each 25 ms) after a few reads. */
	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		// Both screen types share the menu groups: 12 saves, 13 cancels.
		for (Class<? extends Activity> type : List.of(Audio574161.class, Audio574168.class))
		{
			seen.clear();
			AtomicLong sent = new AtomicLong();
			CountDownLatch closed = new CountDownLatch(1);
			HttpServer server = slowServer(sent, closed);
			String url = serve(server, "/long.mp3");
			Activity screen = openWith(type, url, "REMOTE_FILE");

			chooseFromMenu(screen, 0, 12); // Save for offline
			// The menu only starts the service; the test runs FileDownloader itself so that it can
			// reach the running instance.
			Intent request = shadowOf(app).getNextStartedService();
			FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
			// onHandleIntent blocks for the whole transfer, so it runs on its own thread and the
			// test thread stays free to send the cancel.
			Thread worker = new Thread(() -> downloader.onHandleIntent(request));
			worker.start();
			Host.await(() -> sent.get() > 0 && last(FD + "DOWNLOADING") != null);

			chooseFromMenu(screen, 0, 13); // Cancel download
			Intent cancel = shadowOf(app).getNextStartedService();
			assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
			// The cancel goes to the same instance while its worker is still reading, as a second
			// start with startId 2.
			downloader.onStartCommand(cancel, 0, 2);
			// The server's latch counts down only when its write fails, that is, when the client
			// has closed the connection.
			assertTrue(closed.await(10, TimeUnit.SECONDS));
			// A full transfer is 128 writes of 8 KiB at 25 ms each, about 3.2 s; anything under 1
			// MiB shows it ended early.
			assertTrue(sent.get() < 1 << 20);
			worker.join(10000);
			Host.await(() -> last(FD + "CANCELLED") != null);

			// Exactly one CANCELLED: the cancel must not be reported twice.
			assertEquals(1, seen.stream().filter(i -> i.getAction().equals(FD + "CANCELLED")).count());
			assertNull(last(FD + "PROGRESS")); // reported each getChunkSize() bytes (2 MiB), not each read
			assertNull(last(FD + "DOWNLOADED"));
			assertNull(last(FD + "ERROR"));
			assertEquals(CacheItem.CacheStatus.CANCELLED, Host.cache.getCacheItem(url).status);
			// The partial file is removed, leaving the cache directory empty.
			assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
		}
	}

	/** "Cancel download" of a track queued behind a running download ends it at its turn, unasked; saved again, it downloads. */
	@Test
	public void cancelOfAQueuedDownloadEndsItAtItsTurn() throws Exception
	{
		for (Class<? extends Activity> type : List.of(Audio574161.class, Audio574168.class))
		{
			seen.clear();
			AtomicLong sent = new AtomicLong();
			CountDownLatch closed = new CountDownLatch(1);
			// Counts requests for /next.mp3; it stays 0 while the queued track is cancelled before
			// its turn.
			AtomicInteger asked = new AtomicInteger();
			HttpServer server = slowServer(sent, closed);
			server.createContext("/next.mp3", exchange -> {
				asked.incrementAndGet();
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, audio.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(audio);
				}
			});
			String first = serve(server, "/long.mp3");
			// The server is already in servers through the serve call above, so only the URL is
			// built here.
			String second = Host.url(server, "/next.mp3");
			TrackArrays.set(type.getSimpleName(), new String[] { first, "Long", "", "REMOTE_FILE" },
					new String[] { second, "Next", "", "REMOTE_FILE" });
			// The screen reads its tracks from TrackArrays, so they are set before it is built.
			Activity screen = Robolectric.buildActivity(type).setup().get();
			Host.runStartedServices();

			chooseFromMenu(screen, 0, 12); // Save for offline
			chooseFromMenu(screen, 1, 12); // waits in the queue behind the first
			FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, null).create().get();
			// Both saves reach one downloader with startIds 1 and 2; the second is handed over
			// while the first runs, so it waits behind it.
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			Host.await(() -> sent.get() > 0);
			chooseFromMenu(screen, 1, 13); // Cancel download
			// Cancelling the queued second track is startId 3 and must leave the running first one
			// alone.
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
			long at = sent.get();
			// At least one more 8 KiB block after the cancel shows the first transfer went on.
			Host.await(() -> sent.get() > at + 8192); // the first goes on
			assertNull(last(FD + "CANCELLED"));

			chooseFromMenu(screen, 0, 13);
			// Cancelling the first ends its transfer; the queued second then comes up and ends as
			// CANCELLED without a request.
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
			assertTrue(closed.await(10, TimeUnit.SECONDS));
			Host.await(() -> Host.cache.getCacheItem(second).status == CacheItem.CacheStatus.CANCELLED);
			assertEquals(1, seen.stream().filter(i -> i.getAction().equals(FD + "CANCELLED")
					&& second.equals(i.getStringExtra(EXTRA + "FROM_URI"))).count());
			// The server never saw a request for the cancelled track.
			assertEquals(0, asked.get());
			assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);

			chooseFromMenu(screen, 1, 12); // saved again after the cancel, it downloads
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 5);
			Host.await(() -> Host.cache.getCacheItem(second).cached);
			// One request: the new save after the cancel downloads the file.
			assertEquals(1, asked.get());
			// The file is deleted so that the next screen type starts with an empty directory.
			assertTrue(new File(Host.cache.getPath(second)).delete()); // saved; removed for the next screen
		}
	}

	/** Saved for offline, a track stays saved, plays from its file and can be deleted offline; without storage it is not saved. */
	@Test
	public void aSavedTrackIsUsableOfflineButNotWithoutStorage() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network is kept so it can be restored after the offline part.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		for (Class<? extends Activity> type : List.of(Audio574161.class, Audio574168.class))
		{
			String url = serveAudio();
			TrackArrays.set(type.getSimpleName(), new String[] { url, "Song", "", "REMOTE_FILE" });
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			chooseFromMenu(controller.get(), 0, 12); // Save for offline
			Host.await(() -> Host.cache.getCacheItem(url).cached);
			File file = new File(Host.cache.getPath(url));

			// A null active network makes the device look offline.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			// Restarting the screen makes it sync with the cache; awaitSync waits for that sync
			// and its result.
			controller.pause().stop().restart().resume();
			awaitSync();
			assertTrue(Host.cache.getCacheItem(url).cached);
			row(controller.get(), 0).performClick();
			Host.await(() -> Host.audio.isPlaying());
			// Not streaming: the track plays from its cached file.
			assertFalse(Host.audio.isStreaming());
			chooseFromMenu(controller.get(), 0, 19); // Delete saved file
			Host.await(() -> !file.exists() && !Host.cache.getCacheItem(url).cached);

			shadowOf(connectivity).setActiveNetworkInfo(online);
			chooseFromMenu(controller.get(), 0, 12);
			Host.await(() -> Host.cache.getCacheItem(url).cached);
			// With storage unmounted, the next restart must drop the saved track.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			controller.pause().stop().restart().resume();
			Host.await(() -> !Host.cache.getCacheItem(url).cached);
			controller.pause().stop().destroy();
			// Fresh services and storage for the next screen type.
			Host.start();
		}
	}

	/** A remote file's menu and row follow its cache state: not saved, being downloaded, saved; playing wins on the row. */
	@Test
	public void aRemoteFilesMenuAndRowFollowItsCacheState() throws Exception
	{
		for (Class<? extends Activity> type : List.of(Audio574161.class, Audio574168.class))
		{
			String url = serveAudio();
			// in a list: the rows come once the manager has expanded it, after the cache service is bound
			String list = serve(Host.serve("/", 200, "audio/x-mpegurl", (url + "\n").getBytes()), "/list.m3u");
			Activity screen = openWith(type, list, "REMOTE_LIST");
			// Not yet saved: groups 11 and 12 (download and play, save) are offered, and the state
			// icon is hidden.
			assertEquals(List.of(11, 12), cacheEntries(screen, 0));
			assertEquals(View.GONE, rowState(screen).getVisibility());

			chooseFromMenu(screen, 0, 12); // queued until the downloader runs
			// While queued only the cancel entry, group 13, is left.
			assertEquals(List.of(13), cacheEntries(screen, 0));
			assertRowShows(screen, android.R.drawable.stat_sys_download);

			Host.await(() -> Host.cache.getCacheItem(url).cached);
			// Once saved only group 19, delete, is offered.
			assertEquals(List.of(19), cacheEntries(screen, 0));
			assertRowShows(screen, android.R.drawable.stat_sys_download_done);

			row(screen, 0).performClick();
			Host.await(() -> Host.audio.isPlaying());
			// While the track plays the row shows the pause icon instead of the saved icon.
			assertRowShows(screen, android.R.drawable.ic_media_pause);
			Host.start();
		}
	}

	@Test
	public void theCacheIsSavedAndLoadedWhenTheServiceStartsAgain() throws Exception
	{
		String url = serveAudio();
		// Names the file the cache map is saved to; a save after the download sends SAVED.
		Host.cache.selectCache("CacheTest_cache.dat");
		app.startService(downloadIntent(url));
		Host.await(() -> last(ACS + "SAVED") != null);
		String path = Host.cache.getPath(url);

		// a new process: the service is created again and the registry is empty
		Host.cache.onDestroy();
		AudioCacheService.putCacheMap("CacheTest_cache.dat", null);
		Host.cache = Robolectric.setupService(AudioCacheService.class);
		Host.cache.selectCache("CacheTest_cache.dat");
		Host.await(() -> last(ACS + "LOADED") != null);

		CacheItem item = Host.cache.getCacheItem(url);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertTrue(item.cached);
		assertEquals(path, Host.cache.getPath(url));
		// The static lookup finds the same file without going through the service instance.
		assertEquals(new File(path), AudioCacheService.findCachedFile(url));
		AudioCacheService.putCacheMap("CacheTest_cache.dat", null);
	}

	/** A track saved before the cache is named stays in it; a change made while a save runs is saved afterwards. */
	@Test
	public void changesBeforeTheCacheIsNamedOrDuringASaveAreKept() throws Exception
	{
		String url = serveAudio();
		app.startService(downloadIntent(url));
		Host.await(() -> last(ACS + "DOWNLOADED") != null);
		// Naming a cache file that does not exist yet must keep the entry added before.
		Host.cache.selectCache("CacheTest_cache.dat"); // no such file yet
		Host.runStartedServices();
		assertTrue(Host.cache.getCacheItem(url).cached);

		Host.cache.onStartCommand(new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.SAVE_CACHE"), 0, 1);
		Intent save = shadowOf(app).getNextStartedService();
		// Runs the saver that SAVE_CACHE started, synchronously on this thread.
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Thread.sleep(5);
		Host.cache.setStatus(url, CacheItem.CacheStatus.READY); // written, its answer not yet taken
		// Idling takes the saver's answer; the status change made before it must still be saved
		// afterwards.
		Host.idle();
		Host.cache.onDestroy();
		// onDestroy may start another save; delivering it writes the later status.
		Host.runStartedServices();
		AudioCacheService.putCacheMap("CacheTest_cache.dat", null);
		Host.cache = Robolectric.setupService(AudioCacheService.class);
		seen.clear();
		Host.cache.selectCache("CacheTest_cache.dat");
		Host.await(() -> last(ACS + "LOADED") != null);
		// READY, not DOWNLOADED, shows that the change made during the first save reached the
		// file.
		assertEquals(CacheItem.CacheStatus.READY, Host.cache.getCacheItem(url).status);
		AudioCacheService.putCacheMap("CacheTest_cache.dat", null);
	}

	@Test
	public void aScreenAddsARemoteTrackToTheCacheAndDownloadsAndPlaysAnother() throws Exception
	{
		String one = serveAudio();
		// Host.serve answers every path under "/", so this second URL serves the same audio.
		String two = one.replace("song", "other");
		Audio574161 screen = Robolectric.buildActivity(Audio574161.class).setup().get();
		showRemotePlaylist(one, two);

		// Row 0 is a bundled asset; the remote tracks are rows 1 and 2.
		chooseFromMenu(screen, 1, 12); // Add to cache
		Host.await(() -> Host.cache.getCacheItem(one).cached);
		assertTrue(new File(Host.cache.getPath(one)).exists());
		// Adding to the cache downloads only; nothing plays.
		assertFalse(Host.audio.isPlaying());

		chooseFromMenu(screen, 2, 11); // Download and play
		Host.await(() -> Host.audio.isPlaying());
		assertEquals("Two", Host.audio.getCurrentItem().title);
		assertTrue(Host.cache.getCacheItem(two).cached);
		// Download and play caches the track first and then plays the file, not the stream.
		assertFalse(Host.audio.isStreaming()); // played from the cache
	}

	@Test
	public void aScreenStartingAgainUnpinsACachedTrackWhoseFileIsGone() throws Exception
	{
		String one = serveAudio();
		ActivityController<Audio574161> controller = Robolectric.buildActivity(Audio574161.class).setup();
		showRemotePlaylist(one, one.replace("song", "other"));
		chooseFromMenu(controller.get(), 1, 12);
		Host.await(() -> Host.cache.getCacheItem(one).cached);

		// The file is removed behind the cache's back; the restart must notice and unpin the
		// entry.
		assertTrue(new File(Host.cache.getPath(one)).delete());
		controller.pause().stop().start().resume();
		Host.await(() -> !Host.cache.getCacheItem(one).cached);
	}

	/** Hands the screen a playlist as its manager does: the current playlist, then PLAYLIST_LOADED. */
	private void showRemotePlaylist(String one, String two) throws Exception
	{
		// Builds a three-track playlist: one asset from the bundled folder and two remote files.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", "Remote");
		expander.assetFolder = "Audio574161/playlist_1014216_730153_574161";
		expander.addTracks(new String[] { "tone_a4.mp3", one, two }, new String[] { "A4 tone", "One", "Two" },
				new String[] { "", "", "" }, new String[] { "ASSET", "REMOTE_FILE", "REMOTE_FILE" });
		Playlist playlist = expander.build();
		Audio574161_PlaylistManager.setCurrentPlaylist(playlist);
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(Audio574161_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(Audio574161_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id));
		// An always-true condition runs the started services and the main looper once, so the
		// broadcast is delivered.
		Host.await(() -> true);
	}

	/** A started screen whose arrays hold one remote track of this type. */
	private static Activity openWith(Class<? extends Activity> type, String url, String trackType) throws Exception
	{
		TrackArrays.set(type.getSimpleName(), new String[] { url, "Song", "", trackType });
		Activity screen = Robolectric.buildActivity(type).setup().get();
		// Delivers the intents the screen started, such as binding or list work, before the test
		// goes on.
		Host.runStartedServices();
		return screen;
	}

	/** The row as the list draws it again. */
	private static View row(Activity screen, int row)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Rebinding, measuring and laying out the list makes its children show the current cache
		// state.
		list.getAdapter().notifyDataSetChanged();
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(row);
	}

	private static ImageView rowState(Activity screen)
	{
		return (ImageView) row(screen, 0).findViewById(R.id.row_state);
	}

	private static void assertRowShows(Activity screen, int drawable)
	{
		assertEquals(View.VISIBLE, rowState(screen).getVisibility());
		// Checks which drawable resource the row's state icon was made from.
		assertEquals(drawable, shadowOf(rowState(screen).getDrawable()).getCreatedFromResId());
	}

	/** The groups of the cache entries in the row's context menu. */
	private static List<Integer> cacheEntries(Activity screen, int row)
	{
		// A long press opens the context menu as an AlertDialog whose list holds the MenuItems.
		assertTrue(row(screen, row).performLongClick());
		ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++)
		{
			int group = ((MenuItem) entries.getItem(i)).getGroupId();
			// Only the cache groups are kept: 11 download and play, 12 save, 13 cancel, 19 delete.
			if (List.of(11, 12, 13, 19).contains(group))
				groups.add(group);
		}
		return groups;
	}

	/** Waits for the cache sync the screen started, and its result on the main thread. */
	private static void awaitSync() throws Exception
	{
		Host.idle();
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		// AsyncTask.SERIAL_EXECUTOR runs one task at a time in submission order, so the marker
		// ends only after the sync task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(marker); // runs after the sync task
		marker.get(10, TimeUnit.SECONDS);
		// The sync's result is posted to the main looper, so it is run once more.
		Host.idle();
	}

	/** Long-presses a row of the list and picks the context menu entry of the given group. */
	private static void chooseFromMenu(Activity screen, int row, int group)
	{
		assertTrue(row(screen, row).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
		{
			if (((MenuItem) entries.getItem(i)).getGroupId() == group)
			{
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// The wanted entry is missing from the menu, so the test fails.
		throw new AssertionError("no menu entry of group " + group);
	}

	/** A server on 127.0.0.1 sending 1 MiB, 8 KiB each 25 ms, counting what it sent; closed counts down when the client goes away. */
	private static HttpServer slowServer(AtomicLong sent, CountDownLatch closed) throws Exception
	{
		// Port 0 lets the system pick a free port; Host.url reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The declared length is 1 MiB, so the client expects the whole megabyte.
			exchange.sendResponseHeaders(200, 1 << 20);
			try (OutputStream out = exchange.getResponseBody())
			{
				// sent grows by 8 KiB after each write and flush, so it counts the bytes written
				// so far.
				for (; sent.get() < 1 << 20; sent.addAndGet(8192))
				{
					out.write(new byte[8192]);
					out.flush();
					Thread.sleep(25);
				}
			}
			catch (Exception e)
			{
				// A write to a closed connection throws, and that marks the client as gone.
				closed.countDown(); // the client went away
			}
		});
		server.start();
		return server;
	}

	private String serveAudio() throws Exception
	{
		return serve(Host.serve("/", 200, "audio/mpeg", audio), "/song.mp3");
	}

	private String serve(HttpServer server, String path)
	{
		// Recorded so that tearDown stops the server.
		servers.add(server);
		return Host.url(server, path);
	}

	private Intent downloadIntent(String url)
	{
		return new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url);
	}

	private Intent last(String action)
	{
		// Searches from the end so that the newest intent of the action is returned; null if none
		// came.
		for (int i = seen.size() - 1; i >= 0; i--)
			if (seen.get(i).getAction().equals(action))
				return seen.get(i);
		return null;
	}
}
