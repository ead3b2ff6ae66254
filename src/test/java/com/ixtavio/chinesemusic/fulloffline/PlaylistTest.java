/*
 * Tests the playlist managers, which are IntentServices, together with Playlist and AudioItem.
 * send() builds a manager with Robolectric, delivers an intent and returns the single local
 * broadcast it records. Expansion tests first hand the manager an empty playlist with an asset
 * folder, as a screen does, then EXPAND it with the screen's array resource ids, then SAVE and
 * LOAD it through a file. ListManager turns the middle bundled track into a REMOTE_LIST served by
 * a local HttpServer. The remaining tests call Playlist moves and shuffle and the AudioItem parcel
 * directly.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/** One playlist manager: its intents, its static current playlist and the screen whose arrays it expands. */
	private static final class Manager
	{
		/**
		 * Manager class built by send(); it is a subclass of IntentService.
		 */
		final Class<? extends IntentService> type;
		final String prefix, extra, screen;
		/**
		 * Reads and writes the manager's static current playlist, which the tests set before a
		 * request and inspect after it.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;

		Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent, String screen)
		{
			this.type = type;
			this.prefix = prefix;
			// The extras share the managers' package prefix: ...fulloffline.PlaylistManager.extra.X
			this.extra = prefix.replaceFirst("Audio\\d+\\.PlaylistManager\\.$", "PlaylistManager.extra.");
			this.current = current;
			this.setCurrent = setCurrent;
			this.screen = screen;
		}
	}

	/**
	 * The Audio574158 and Audio574164 managers also expand Audio574161's arrays.
	 */
	private static final Manager[] MANAGERS = {
		new Manager(Audio574158_PlaylistManager.class, Audio574158_PlaylistManager.getActionPrefix(),
				Audio574158_PlaylistManager::getCurrentPlaylist, Audio574158_PlaylistManager::setCurrentPlaylist, "Audio574161"),
		new Manager(Audio574161_PlaylistManager.class, Audio574161_PlaylistManager.getActionPrefix(),
				Audio574161_PlaylistManager::getCurrentPlaylist, Audio574161_PlaylistManager::setCurrentPlaylist, "Audio574161"),
		new Manager(Audio574164_PlaylistManager.class, Audio574164_PlaylistManager.getActionPrefix(),
				Audio574164_PlaylistManager::getCurrentPlaylist, Audio574164_PlaylistManager::setCurrentPlaylist, "Audio574161"),
		new Manager(Audio574168_PlaylistManager.class, Audio574168_PlaylistManager.getActionPrefix(),
				Audio574168_PlaylistManager::getCurrentPlaylist, Audio574168_PlaylistManager::setCurrentPlaylist, "Audio574168"),
	};

	private Application app;
	/**
	 * Filled by the receiver in send() and cleared at the start of each call.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp()
	{
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void eachScreenListsAndPlaysTheTracksOfItsArrays() throws Exception
	{
		for (Class<? extends Activity> type : Arrays.asList(Audio574161.class, Audio574168.class))
		{
			String screen = type.getSimpleName();
			String[] titles = array(screen, "titles"), descriptions = array(screen, "descriptions"), files = array(screen, "files");
			// The list is measured and laid out so that every row exists as a child view.
			RecyclerView list = (RecyclerView) Robolectric.buildActivity(type).setup().get().findViewById(R.id.recycler);
			list.measure(480, 800);
			list.layout(0, 0, 480, 800);
			assertEquals(titles.length, list.getAdapter().getItemCount());
			for (int i = 0; i < titles.length; i++)
			{
				View row = list.getChildAt(i);
				assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
				assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
			}
			// the last track plays from the screen's asset folder
			list.getChildAt(titles.length - 1).performClick();
			// An asset track's uri is the bare file name from the array; the folder is kept on the
			// playlist.
			Host.await(() -> Host.audio.isPlaying() && files[titles.length - 1].equals(Host.audio.getCurrentItem().uri));
		}
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsAPlaylist() throws Exception
	{
		for (Manager m : MANAGERS)
		{
			// substring(5) drops the leading "Audio", so screen Audio574161 gives folder
			// "Audio574161/playlist_1014216_730153_574161".
			String file = m.type.getSimpleName() + ".json", folder = m.screen + "/playlist_1014216_730153_" + m.screen.substring(5);
			m.setCurrent.accept(seed(folder));
			// The service holds the seed before EXPAND, so the next assertion shows it takes the
			// expanded playlist.
			Host.audio.setPlaylist(m.current.get()); // the service plays the screen's playlist
			assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", send(m, expand(m)).getAction());
			Playlist full = m.current.get();
			assertSame(full, Host.audio.getPlaylist()); // and takes the expanded one
			assertEquals(Arrays.asList(array(m.screen, "files")), uris(full));
			assertEquals(folder, full.assetFolder);

			// Index 2 is saved, and the loaded copy must restore it.
			full.setCurrentIndex(2);
			assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", send(m, request(m, "SAVE", file)).getAction());
			assertTrue(app.getFileStreamPath(file).exists());

			// Clearing current makes LOAD build a new object, which assertNotSame then checks.
			m.setCurrent.accept(null);
			assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", send(m, request(m, "LOAD", file)).getAction());
			Playlist loaded = m.current.get();
			assertNotSame(full, loaded);
			assertTrue(loaded.hasSameOrder(full));
			assertEquals(folder, loaded.assetFolder);
			assertEquals(full.id, loaded.id);
			assertEquals(2, loaded.getCurrentIndex());

			// saved a day and an hour ago: older than the default MAX_AGE of 24 h
			Path saved = app.getFileStreamPath(file).toPath();
			JSONObject json = new JSONObject(new String(Files.readAllBytes(saved), StandardCharsets.UTF_8));
			json.put("createdMillis", json.getLong("createdMillis") - Duration.ofHours(25).toMillis());
			// The file is rewritten in place, so the next LOAD reads the aged copy.
			Files.write(saved, json.toString().getBytes(StandardCharsets.UTF_8));
			assertNotLoaded(m, send(m, request(m, "LOAD", file)), PlaylistStatus.STALE);
			assertNotLoaded(m, send(m, request(m, "LOAD", "none.json")), PlaylistStatus.NOT_FOUND);
			// An empty file name is reported as a plain ERROR broadcast, not as
			// PLAYLIST_NOT_LOADED.
			Intent error = send(m, request(m, "LOAD", ""));
			assertEquals(m.prefix + "broadcast.ERROR", error.getAction());
			assertEquals(PlaylistStatus.ERROR_LOADING.name(), error.getStringExtra(m.extra + "STATUS"));

			// an expansion that comes to a manager told to cancel reports the cancel alone
			error = send(m, expand(m), new Intent(m.prefix + "action.CANCEL"));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(m.extra + "STATUS"));
		}
	}

	@Test
	public void aListTrackExpandsIntoItsEntriesInPlace() throws Exception
	{
		// The entries are relative to the list's address: one.mp3 resolves under /lists/ and
		// ../two.mp3 to the root. The blank line adds no entry, and a length of -1 still gives an
		// entry.
		String m3u = "#EXTM3U\n#EXTINF:61,First entry\none.mp3\n\n#EXTINF:-1,Second entry\n../two.mp3\n";
		HttpServer server = Host.serve("/lists/", 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
		try
		{
			// ListManager keeps Audio574161's prefix and static current playlist, since it
			// subclasses that manager.
			Manager m = new Manager(ListManager.class, Audio574161_PlaylistManager.getActionPrefix(),
					Audio574161_PlaylistManager::getCurrentPlaylist, Audio574161_PlaylistManager::setCurrentPlaylist, "Audio574161");
			ListManager.list = Host.url(server, "/lists/radio.m3u");
			m.setCurrent.accept(seed("Audio574161/playlist_1014216_730153_574161"));
			assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", send(m, expand(m)).getAction());
			Playlist full = m.current.get();
			// The three bundled tracks become four: the list's two entries take the place of the
			// middle track.
			assertEquals(Arrays.asList("tone_a4.mp3", Host.url(server, "/lists/one.mp3"), Host.url(server, "/two.mp3"), "tone_e5.mp3"), uris(full));
			assertEquals("First entry", full.getItem(1).title);
			assertEquals("Second entry", full.getItem(2).title);
			assertTrue(full.getItem(2).isCacheable());

			// a list that cannot be fetched (404) leaves the expansion without a playlist
			ListManager.list = Host.url(server, "/gone.m3u");
			Intent error = send(m, expand(m));
			assertEquals(m.prefix + "broadcast.ERROR", error.getAction());
			assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(m.extra + "STATUS"));
			// A failed expansion leaves the earlier playlist as current.
			assertSame(full, m.current.get());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void movesFollowTheRepeatModeAndShuffleKeepsTheCurrentTrack()
	{
		Playlist p = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio574161_track_files,
				R.array.Audio574161_track_titles, R.array.Audio574161_track_descriptions, R.array.Audio574161_track_types).build();
		// Three tracks, A4, C5 and E5. Repeat one replays the track only on an automatic move; a
		// manual Next still advances, and stops at the end because repeat one does not wrap.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		assertTrue(p.moveNext(Playlist.ChangeReason.AUTOMATIC));   // the ended track plays again
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.moveNext(Playlist.ChangeReason.MANUAL));      // a user skips on
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.moveNext(Playlist.ChangeReason.MANUAL));     // no wrap at the end
		// Repeat all wraps both ways: from 2 Next goes to 0, and from 0 Previous goes back to 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.moveNext(Playlist.ChangeReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.movePrevious());
		assertEquals(2, p.getCurrentIndex());
		// With repeat off, Next at the last track and Previous at the first both return false and
		// keep the index.
		p.repeatMode = Playlist.RepeatMode.OFF;
		assertFalse(p.moveNext(Playlist.ChangeReason.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.movePrevious());
		assertEquals(0, p.getCurrentIndex());

		// Forty tracks make it very unlikely that a shuffle keeps the whole order.
		String[] names = new String[40], types = new String[40];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = "track" + i + ".mp3";
			types[i] = "ASSET";
		}
		Playlist shuffled = new Playlist.PlaylistExpander("id", "name").addTracks(names, names, names, types).build();
		shuffled.setCurrentIndex(17);
		AudioItem current = shuffled.getCurrentItem();
		shuffled.shuffle();
		// Shuffle moves items but keeps the same item current.
		assertSame(current, shuffled.getCurrentItem());
		assertFalse(shuffled.hasSameOrder(new Playlist.PlaylistExpander("id", "name").addTracks(names, names, names, types).build()));
	}

	@Test
	public void aTrackSurvivesParceling()
	{
		AudioItem item = new AudioItem("radio/a", "A", "About A", AudioItem.Type.LIVE_STREAM);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Reading must start from the beginning of what was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(copy.matches(item));
		assertTrue(copy.type.isLiveStream());
		assertEquals("A", copy.title);
		assertEquals("About A", copy.description);
	}

	/** Audio574161's manager, reading the screen's arrays with the middle track turned into a list: the app ships none. */
	public static class ListManager extends Audio574161_PlaylistManager
	{
		/**
		 * Static so that the test can set the URL before the manager is built.
		 */
		static String list;

		@Override
		public Resources getResources()
		{
			Resources res = super.getResources();
			// Wraps the real assets, metrics and configuration and changes only the arrays it
			// reads: track 1 gets the list URL in the files array and REMOTE_LIST in the types
			// array.
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
			{
				@Override
				public String[] getStringArray(int id)
				{
					String[] tracks = super.getStringArray(id);
					if (id == R.array.Audio574161_track_files)
						tracks[1] = list;
					else if (id == R.array.Audio574161_track_types)
						tracks[1] = "REMOTE_LIST";
					return tracks;
				}
			};
		}
	}

	/** What a screen hands the manager before EXPAND. */
	private Playlist seed(String folder)
	{
		// A playlist with no tracks, holding only the asset folder.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.assetFolder = folder;
		return expander.build();
	}

	private Intent request(Manager m, String action, String file)
	{
		return new Intent(m.prefix + "action." + action).putExtra(m.extra + "FILENAME", file);
	}

	private Intent expand(Manager m)
	{
		return new Intent(m.prefix + "action.EXPAND")
				.putExtra(m.extra + "FILES_RES_ID", id(m.screen, "files"))
				.putExtra(m.extra + "TITLES_RES_ID", id(m.screen, "titles"))
				.putExtra(m.extra + "DESCRIPTIONS_RES_ID", id(m.screen, "descriptions"))
				.putExtra(m.extra + "TRACK_TYPES_RES_ID", id(m.screen, "types"));
	}

	/** Delivers the intent to a new manager as the system does, after the starts given before it, and returns the one broadcast it sent. */
	private Intent send(Manager m, Intent intent, Intent... before)
	{
		// Every broadcast the manager can send under its prefix is listened for, so an extra
		// broadcast fails the size check.
		received.clear();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(m.prefix + "broadcast." + name);
		// A filter rejects an intent carrying a category it lacks, so the default category lets
		// such broadcasts through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent broadcast)
			{
				received.add(broadcast);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// create() alone does not handle the intent; the starts in before go through
		// onStartCommand first, then handleIntent delivers the main intent.
		IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(m.type, intent).create();
		for (Intent start : before)
			manager.get().onStartCommand(start, 0, 1);
		manager.handleIntent().destroy();
		// Lets the main looper deliver the queued local broadcasts before the receiver is removed.
		Host.idle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		assertEquals(1, received.size());
		return received.get(0);
	}

	private static void assertNotLoaded(Manager m, Intent broadcast, PlaylistStatus status)
	{
		assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
		assertEquals(status.name(), broadcast.getStringExtra(m.extra + "STATUS"));
	}

	private int id(String screen, String kind)
	{
		// getIdentifier returns 0 when no array has that name.
		return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	private String[] array(String screen, String kind)
	{
		return app.getResources().getStringArray(id(screen, kind));
	}

	private static List<String> uris(Playlist playlist)
	{
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
			uris.add(playlist.getItem(i).uri);
		return uris;
	}
}
