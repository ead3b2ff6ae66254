/*
 * Runs each user-facing job on both playlist screens with a parameterized runner; each parameter
 * set gives the screen class, its title, and its three track titles and descriptions. Every test
 * calls open first, which keeps the controller and the screen in fields. The helpers row,
 * longPress and choose work through the list's view holders and the latest alert dialog, and they
 * idle through Host so pending work lands before the assertions. Playback state is read from
 * Host.audio, and Host.await waits for the player to reach a state before the screen is checked.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job, tried as a new user would, on both screens (each is its own implementation). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
	/**
	 * The entries that every track's context menu starts with; plus appends the playback entries
	 * that depend on the track's state.
	 */
	private static final List<String> TRACK_MENU = Arrays.asList("Track info", "Set as ringtone",
			"Set as notification sound", "Set as alarm sound", "Share");

	/**
	 * The name pattern labels each run with the screen title, the second element of each array.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(
				new Object[] { Audio574161.class, "Chinese Music 1", new String[] { "A4 tone", "C5 tone", "E5 tone" },
						new String[] { "A short 440 Hz tone", "A short 523 Hz tone", "A short 659 Hz tone" } },
				new Object[] { Audio574168.class, "Chinese Music 2", new String[] { "E4 tone", "G4 tone", "D5 tone" },
						new String[] { "A short 330 Hz tone", "A short 392 Hz tone", "A short 587 Hz tone" } });
	}

	private final Class<? extends AndromoActivity> type;
	private final String title;
	private final String[] tracks;
	private final String[] descriptions;
	/**
	 * open replaces controller and screen, and so does the recreate in the turning test, so the
	 * helpers always read the screen that is current.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;

	public ScreenTest(Class<? extends AndromoActivity> type, String title, String[] tracks, String[] descriptions)
	{
		this.type = type;
		this.title = title;
		this.tracks = tracks;
		this.descriptions = descriptions;
	}

	@Before
	public void setUp()
	{
		// Host.start is reset before each test, so player modes and playback state from one test
		// do not carry into the next.
		Host.start();
	}

	@Test
	public void startsWithItsTitleTracksAndControls()
	{
		open();
		ActionBar bar = screen.getSupportActionBar();
		assertEquals(title, bar.getTitle().toString());
		// activity_000_classes names no parent screen: no Up
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// The row count must equal the parameter's track list, and each row below is checked
		// against the same position.
		assertEquals(tracks.length, list().getAdapter().getItemCount());
		for (int i = 0; i < tracks.length; i++)
		{
			assertEquals(tracks[i], text(row(i), R.id.row_title));
			assertEquals(descriptions[i], text(row(i), R.id.row_description));
		}
		for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar })
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		// Nothing plays yet: play is shown, pause is hidden, and there is no track title and a
		// zero total time.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("No track", shown(R.id.track_title));
		assertEquals("0:00", shown(R.id.time_total));
	}

	@Test
	public void tappingATrackPlaysIt() throws Exception
	{
		open();
		// Tapping row 1 rather than row 0 shows that the tap picks that track and not the start of
		// the playlist.
		row(1).performClick();
		Host.await(() -> Host.audio.isPlaying());
		assertEquals(tracks[1], Host.audio.getCurrentItem().title);
		assertEquals(tracks[1], shown(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// the list marks the playing track
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void longPressOpensTheTrackMenu() throws Exception
	{
		open();
		// With nothing playing, a row offers only Play after the fixed entries.
		assertEquals(plus("Play"), longPress(0));
		choose(0, "Play");
		Host.await(() -> Host.audio.isPlaying());
		// The playing track adds Pause, Stop and Back to start; once paused, Pause is replaced by
		// Resume.
		assertEquals(plus("Pause", "Stop", "Back to start"), longPress(0));
		choose(0, "Pause");
		Host.await(() -> Host.audio.isPaused());
		assertEquals(plus("Resume", "Stop", "Back to start"), longPress(0));
		// Another row still offers only Play, so the playback entries belong to the current track
		// alone.
		assertEquals(plus("Play"), longPress(1));
	}

	@Test
	public void optionsMenuSetsTheModes()
	{
		open();
		Menu menu = shadowOf(screen).getOptionsMenu();
		for (int id : new int[] { R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode })
			assertNotNull(menu.findItem(id));
		assertNull(menu.findItem(R.id.refresh)); // a bundled playlist is not refreshed
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		// performIdentifierAction runs the screen's option handler directly. The check marks only
		// change after invalidateOptionsMenu rebuilds the menu and the looper idles, which is why
		// the menu is fetched again.
		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, Host.audio.getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audio.getRepeatMode());
		screen.invalidateOptionsMenu();
		Host.idle();
		menu = shadowOf(screen).getOptionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void indicatorsToggleShuffleAndRepeat()
	{
		open();
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The play button's filter serves as the lit colour and shuffle's starting filter as the
		// dim one; they must differ for the comparisons below to mean anything.
		Object lit = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		Object dim = shuffle.getColorFilter();
		assertNotEquals(lit, dim);
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(lit, shuffle.getColorFilter());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, Host.audio.getPlaylistMode());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(dim, shuffle.getColorFilter());
		// Each click moves repeat one step, from off to one track, then to all tracks, then back
		// to off, and every step checks the toast, icon, colour and mode.
		Object[][] cycle = {
				{ "Repeating the current song", R.drawable.ic_repeat_one_black_24dp, lit, Playlist.RepeatMode.ONE_TRACK },
				{ "Repeating all songs", R.drawable.ic_repeat_black_24dp, lit, Playlist.RepeatMode.ALL_TRACKS },
				{ "Repeat is off", R.drawable.ic_repeat_black_24dp, dim, Playlist.RepeatMode.OFF } };
		for (Object[] step : cycle)
		{
			repeat.performClick();
			assertEquals(step[0], ShadowToast.getTextOfLatestToast());
			assertEquals(step[1], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(step[2], repeat.getColorFilter());
			assertEquals(step[3], Host.audio.getRepeatMode());
		}
	}

	@Test
	public void sharingOffersTheTrackText() throws Exception
	{
		open();
		shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.share, 0);
		assertShared(tracks[0]); // the current track, while nothing plays
		// Share from a row's context menu names that row's track instead of the current one.
		choose(2, "Share");
		assertShared(tracks[2]);
		row(1).performClick();
		Host.await(() -> Host.audio.isPlaying());
		shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.share, 0);
		assertShared(tracks[1]); // what the player plays
	}

	/** Held sideways, the list shows little more than one row, so its position shows. */
	@Test
	@Config(qualifiers = "land")
	public void turningTheDeviceKeepsWhatTheScreenSaves() throws Exception
	{
		open();
		// In landscape the last row is scrolled to, played and its info dialog opened, all before
		// recreating.
		list().scrollToPosition(2);
		Host.idle();
		row(2).performClick();
		Host.await(() -> Host.audio.isPlaying());
		choose(2, "Track info");
		Host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

		// recreate goes through the save-and-restore path, and controller.get returns the new
		// instance, so the field must be replaced.
		controller.recreate();
		screen = controller.get();
		Host.idle();
		assertEquals(tracks[2], shown(R.id.track_title));
		// Row 2 being the first fully visible row shows that the saved scroll position came back.
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		// A device shows the saved dialog again (Robolectric keeps no managed dialogs): the info is kept.
		screen.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(tracks[2], text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(descriptions[2], text(info.getWindow().getDecorView(), R.id.description_text));
	}

	/** Paused, the time blinks; playing again, it stops blinking and reads m:ss as the track goes on. */
	@Test
	public void pausedTimeBlinksAndPlayTimeReadsMinutesAndSeconds() throws Exception
	{
		// Every source reports 200000 ms, which is 200 s and therefore 3:20, the total time
		// checked at the end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		open();
		row(0).performClick();
		Host.await(() -> Host.audio.isPlaying());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Half a second of play before pausing leaves the position at 0.5 s.
		looper.idleFor(Duration.ofMillis(500));
		screen.findViewById(R.id.pause).performClick();
		Host.await(() -> Host.audio.isPaused());
		View time = screen.findViewById(R.id.time_current);
		// While paused, every half second flips the current time's visibility: hidden, shown, then
		// hidden.
		for (int visibility : new int[] { View.INVISIBLE, View.VISIBLE, View.INVISIBLE })
		{
			looper.idleFor(Duration.ofMillis(500));
			assertEquals(visibility, time.getVisibility());
		}
		screen.findViewById(R.id.play).performClick();
		Host.await(() -> Host.audio.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		// resumed half a second in, so each update lands mid-second
		looper.idleFor(Duration.ofSeconds(65));
		assertEquals(View.VISIBLE, time.getVisibility());
		// From 0.5 s, another 65 s gives 65.5 s, which shows as 1:05.
		assertEquals("1:05", shown(R.id.time_current));
		assertEquals("3:20", shown(R.id.time_total));
	}

	private void open()
	{
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		Host.idle();
	}

	private RecyclerView list()
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int index)
	{
		Host.idle();
		// findViewHolderForAdapterPosition returns null for a position that is not laid out, so
		// idling first lets a scroll or data change settle.
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private String shown(int id)
	{
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and returns its context menu's entries. */
	private List<String> longPress(int index)
	{
		row(index).performLongClick();
		Host.idle();
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++)
			titles.add(entries.getItemAtPosition(i).toString());
		return titles;
	}

	private void choose(int index, String entry)
	{
		int at = longPress(index).indexOf(entry);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(at);
		Host.idle();
	}

	private static List<String> plus(String... entries)
	{
		// The fixed entries are copied so that appending never changes TRACK_MENU.
		List<String> all = new ArrayList<>(TRACK_MENU);
		all.addAll(Arrays.asList(entries));
		return all;
	}

	private void assertShared(String track)
	{
		// getNextStartedActivity takes the intent off the queue, so each share is checked once and
		// in order.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to " + track, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
