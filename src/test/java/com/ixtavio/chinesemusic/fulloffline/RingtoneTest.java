/*
 * Drives both playlist screens through a track's context menu under Robolectric and checks the
 * ringtone, notification and alarm entries. Each choice walks, in order, the write-settings
 * confirm, the system settings screen and the storage request, and the screen then starts
 * SetRingtoneService. The helpers split the work: choose long-presses a row and clicks a menu
 * entry, while confirmWriteSettings, clickConfirm and answerStorageRequest each answer whatever
 * the screen opened last. Host.runStartedServices must run before any check of a default sound,
 * because the sound is only set once the started service has run. The failure paths (a live
 * stream, a failing copy, removed storage, refused settings) assert that no default sound changes.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound from each screen's context menu,
 * through the screen's permission steps and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * The Robolectric application, fetched again for every test; permissions, app ops, settings
	 * and the content resolver are all read through it.
	 */
	private Application app;

	@Before
	public void setUp()
	{
		// Host.start runs before the application is read so that every test starts from its reset
		// state; TrackArrays, for one, is emptied there.
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void setAsRingtoneOnAudio574161() throws Exception
	{
		// Each screen has its own implementation, so the whole new-user flow runs once per screen
		// class.
		setAsRingtoneAsANewUser(Audio574161.class);
	}

	@Test
	public void setAsRingtoneOnAudio574168() throws Exception
	{
		setAsRingtoneAsANewUser(Audio574168.class);
	}

	/**
	 * Write settings first (confirm, the system screen, back), then storage: denied once, then
	 * granted after the screen's explanation. Only then is the copy the default ringtone.
	 */
	private void setAsRingtoneAsANewUser(Class<? extends Activity> type) throws Exception
	{
		// The write-settings op starts refused, so the screen has to ask for it before anything
		// else; allowWriteSettings also checks that canWrite agrees.
		allowWriteSettings(false);
		Activity screen = open(type);
		// Row 1 is the second track, whose asset assertDefault later compares with the copy.
		choose(screen, 1, R.string.audio_context_menu_ringtone);
		// OK on the confirm opens the system screen for result; its intent is kept so the result
		// can be sent back to the screen.
		Intent settings = confirmWriteSettings(screen);
		// The switch is turned on, as the user would do it on the system screen, before the screen
		// receives that screen's result.
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Storage is asked next, with request code 1, and denied, so the service run below must
		// leave the ringtone unset.
		answerStorageRequest(screen, 1, false);
		Host.runStartedServices();
		// The denial ended this attempt, and a fresh menu choice is needed to try again.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// With a rationale now due, the next choice shows the screen's explanation before it asks
		// for storage again; write settings is already allowed, so no second confirm is expected.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		choose(screen, 1, R.string.audio_context_menu_ringtone);
		// OK on the explanation leads to the same storage request, and this time it is granted.
		clickConfirm(screen.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
		answerStorageRequest(screen, 1, true);
		Host.runStartedServices();
		// Row 1's asset, copied into the ringtones folder and flagged IS_RINGTONE, must now be the
		// default ringtone.
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, screen, 1);
	}

	/** Notification via the storage request, alarm with storage already granted; the ringtone stays. */
	@Test
	public void notificationAndAlarmSoundsOnEachScreen() throws Exception
	{
		// Storage is denied again at the top of each pass, so the second screen also goes through
		// the request instead of reusing the first screen's grant.
		for (Class<? extends Activity> type : List.of(Audio574161.class, Audio574168.class))
		{
			shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
			Activity screen = open(type);
			// Here only a storage request follows, with request code 2; this test answers no
			// write-settings confirm.
			choose(screen, 0, R.string.audio_context_menu_notification_sound);
			answerStorageRequest(screen, 2, true);
			// With storage now granted, the alarm choice on row 2 opens no dialog; both started
			// services run together below.
			choose(screen, 2, R.string.audio_context_menu_alarm_sound);
			Host.runStartedServices();
			assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
					MediaStore.Audio.AudioColumns.IS_NOTIFICATION, screen, 0);
			assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
					MediaStore.Audio.AudioColumns.IS_ALARM, screen, 2);
		}
		// Neither pass chose the ringtone, so its default is still unset after both screens.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/** Each screen refuses a live stream itself; the service, sent one, broadcasts the same message. */
	@Test
	public void liveStreamTrackIsRefusedWithItsMessage() throws Exception
	{
		// Storage is granted up front, so the only thing that can refuse is the live-stream check.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		for (Class<? extends Activity> type : List.of(Audio574161.class, Audio574168.class))
		{
			Activity screen = open(type);
			item(screen, 1).type = AudioItem.Type.LIVE_STREAM; // the bundled playlists have no stream
			choose(screen, 1, R.string.audio_context_menu_alarm_sound);
			// The toast comes from the screen itself, before any service is started, and names the
			// sound type that was chosen.
			assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		}

		// The receiver collects every message the service broadcasts, so the final assertion
		// checks both how many messages arrived and what they say.
		List<String> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
			}
		}, filter);
		// The service is sent a live-stream item directly, with no screen in the way; the
		// assertions below require it to refuse without setting anything.
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
						new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.Type.LIVE_STREAM))
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		Host.runStartedServices();
		// Exactly one message arrives, and it names the ringtone, the type sent in the intent.
		assertEquals(List.of("A live stream cannot be set as the ringtone"), errors);
		// The alarm choices made on both screens above left no alarm sound either.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/** A copy that fails (its server answers 404) leaves no sound entry, and the ringtone stays the one set before. */
	@Test
	public void aFailedCopyLeavesNoSoundBehind() throws Exception
	{
		// Every path on this server answers 404, so the remote track's copy cannot be fetched.
		HttpServer server = Host.serve("/", 404, "text/plain", "gone".getBytes());
		try
		{
			// Audio574161's arrays are overridden: track 0 is a bundled asset and track 1 is a
			// remote file on the failing server.
			TrackArrays.set("Audio574161", new String[] { "tone_a4.mp3", "A4 tone", "", "ASSET" },
					new String[] { Host.url(server, "/gone.mp3"), "Gone", "", "REMOTE_FILE" });
			shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
			Activity screen = open(Audio574161.class);
			// A ringtone that succeeds is set first, so there is an earlier value that must
			// survive.
			choose(screen, 0, R.string.audio_context_menu_ringtone);
			Host.runStartedServices();
			Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
			assertNotNull(set);

			// The failed copy must not replace that default, and the media store must still hold
			// only the asset's row, with nothing left over from the failure.
			choose(screen, 1, R.string.audio_context_menu_ringtone);
			Host.runStartedServices();
			assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
			try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null))
			{
				assertEquals(1, rows.getCount());
				assertTrue(rows.moveToFirst());
				assertEquals("tone_a4.mp3", rows.getString(0));
			}
		}
		finally
		{
			// The server is stopped even if an assertion fails, which frees its port for later
			// tests.
			server.stop(0);
		}
	}

	@Test
	public void withoutExternalStorageTheScreenSaysSo() throws Exception
	{
		// Permission is granted and only the storage state reports removed, so the screen's own
		// storage check is what refuses.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (Class<? extends Activity> type : List.of(Audio574161.class, Audio574168.class))
		{
			choose(open(type), 0, R.string.audio_context_menu_ringtone);
			assertEquals("Unable to set the ringtone: no storage is available", ShadowToast.getTextOfLatestToast());
		}
		// Any started service is run before the final check, so a copy that was started anyway
		// would show up as a set ringtone.
		Host.runStartedServices();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/** Cancel on the confirm opens nothing; back from the system screen without the grant drops the choice. */
	@Test
	public void writeSettingsRefusedStopsTheFlow() throws Exception
	{
		allowWriteSettings(false);
		for (Class<? extends Activity> type : List.of(Audio574161.class, Audio574168.class))
		{
			Activity screen = open(type);
			choose(screen, 0, R.string.audio_context_menu_alarm_sound);
			// Cancel on the confirm must start no activity for result.
			clickConfirm(screen.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
			assertNull(shadowOf(screen).getNextStartedActivityForResult());

			// Choosing again brings the confirm back; OK opens the system screen, which returns
			// canceled while canWrite is still false.
			choose(screen, 0, R.string.audio_context_menu_alarm_sound);
			shadowOf(screen).receiveResult(confirmWriteSettings(screen), Activity.RESULT_CANCELED, null);
			// No storage permission is requested, so the flow stopped at the settings step.
			assertNull(shadowOf(screen).getLastRequestedPermission());
		}
	}

	/** The user's switch on the system write-settings screen: the app op Settings.System.canWrite reads. */
	private void allowWriteSettings(boolean allowed)
	{
		// The mode is set for this process's uid and package, the pair that canWrite looks up; the
		// assertion checks that the shadow actually reports the mode back.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(app));
	}

	private static Activity open(Class<? extends Activity> type)
	{
		// setup takes the screen through create, start, resume and visible. The list is then
		// measured and laid out by hand at 480x800 so that its rows exist as children, which
		// choose reaches by child index.
		Activity screen = Robolectric.buildActivity(type).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		return screen;
	}

	private static AudioItem item(Activity screen, int track)
	{
		// Returns the adapter's item for that position; both screens use AudioListAdapter.
		return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(track);
	}

	/** Long-presses the track's row and picks the context-menu entry with this title. */
	private static void choose(Activity screen, int track, int titleId)
	{
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track).performLongClick();
		// The context menu shows as an AlertDialog whose list adapter holds MenuItems. Entries are
		// matched by title because which entries appear, and where, depends on the track's state.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
		{
			if (screen.getString(titleId).equals(((MenuItem) entries.getItem(i)).getTitle().toString()))
			{
				shadowOf(menu).clickOnItem(i);
				// Idling lets the screen handle the click before the caller looks at dialogs or
				// started activities.
				Host.idle();
				return;
			}
		}
		// Reached only when no entry has the title, and the failure names it.
		fail("no entry " + screen.getString(titleId));
	}

	private static void clickConfirm(String message, int button)
	{
		// The confirm is a support-library AlertDialog, so it is found through ShadowDialog; its
		// message text tells which confirm is showing.
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(button).performClick();
		Host.idle();
	}

	/** OK on the write-settings confirm; returns the system screen it opened for result 50. */
	private static Intent confirmWriteSettings(Activity screen)
	{
		clickConfirm(screen.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
		assertEquals("package:com.ixtavio.chinesemusic.fulloffline", opened.intent.getDataString());
		// receiveResult finds the request code from the intent, so the returned intent lets the
		// caller answer with this code.
		assertEquals(50, opened.requestCode);
		return opened.intent;
	}

	/** The user's answer in the system dialog that the screen's request for storage opened. */
	private void answerStorageRequest(Activity screen, int requestCode, boolean grant)
	{
		// The screen's permission request is recorded as an activity started for result with the
		// request-permissions action, and it must list only the storage permission.
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
		String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, names);
		assertEquals(requestCode, asked.requestCode);
		// Granting in the shadow before the result arrives keeps later permission checks in line
		// with the answer the screen receives.
		if (grant)
			shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// The result holds the names and one result code per name, the extras the activity reads
		// back as the permission result.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
		Host.idle();
	}

	/** The default sound of the type is the track's copy in the shared folder, flagged as that type. */
	private void assertDefault(int type, String folder, String flag, Activity screen, int track) throws Exception
	{
		String name = screen.getClass().getSimpleName();
		// The asset path is rebuilt from the class name. For Audio574161, substring(5) is
		// "574161", giving Audio574161/playlist_1014216_730153_574161/ followed by the row's file.
		String asset = name + "/playlist_1014216_730153_" + name.substring(5) + "/" + item(screen, track).uri;
		// The stored default points at a media store row; its DATA column gives the copy's path
		// and the flag column must read 1.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		File copy;
		try (Cursor row = app.getContentResolver().query(uri,
				new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null))
		{
			assertTrue(row.moveToFirst());
			copy = new File(row.getString(0));
			assertEquals(1, row.getInt(1));
		}
		// the shared folder under the storage root (Robolectric puts getExternalStoragePublicDirectory elsewhere)
		assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
		// The copy has to match the asset byte for byte, so a truncated or wrong file fails here.
		try (InputStream in = app.getAssets().open(asset))
		{
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}
}
