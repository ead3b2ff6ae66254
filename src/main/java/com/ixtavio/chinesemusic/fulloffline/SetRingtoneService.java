/*
 * For each request, on the IntentService worker thread, reads the track, asset folder and sound
 * type from the intent and refuses live streams. It then registers a new audio entry in the
 * MediaStore, copies the track bytes into it, and makes that entry the system default for the
 * type. From Android 10 the entry is inserted first and written through the content resolver;
 * earlier, the file is copied into the public folder and its path is registered. Results go out as
 * local broadcasts: BROADCAST_RINGTONE_SET, or BROADCAST_ERROR with a localized message.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link IntentService} that copies a track into the shared ringtone, notification or alarm
 * folder, adds it to the MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra keys and actions carry this prefix so they stay apart from other components' keys.
	 */
	private static final String PREFIX = "com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String typeName = getTypeName(type);

		// Live-stream items are refused before any file or MediaStore entry is made.
		if (item.type.isLiveStream())
		{
			sendError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}

		try
		{
			// add the track to the MediaStore in the shared folder for this sound type, flagged
			// only for its own type; from API 29 the MediaStore places the file and it is
			// written through it, before that it is copied there and its path is given
			String fileName = Uri.parse(item.uri).getLastPathSegment();
			// The display name is the uri's last path segment, e.g. "music/song.mp3" gives
			// "song.mp3".
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
			else
			{
				// mkdirs covers a first use where the public folder does not exist yet; a file of
				// the same name there is overwritten.
				File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
				dir.mkdirs();
				File file = new File(dir, fileName);
				copyTrack(item, folder, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			// An empty title falls back to the uri, so the entry still has a name.
			values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? item.uri : item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
			// For the three known types exactly one of these flags is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri inserted = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null insert means the MediaStore refused the entry; the generic failure message is
			// sent.
			if (inserted == null)
			{
				sendError(getString(R.string.unable_to_set_sound, typeName));
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				try
				{
					copyTrack(item, folder, getContentResolver().openOutputStream(inserted));
				}
				catch (IOException e)
				{
					// no empty entry is left behind to show up as a sound
					getContentResolver().delete(inserted, null, null);
					throw e;
				}
			}

			// Changing the system default needs permission to write system settings; without it,
			// the SecurityException is caught below.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
		}
		catch (IOException | SecurityException e)
		{
			sendError(getString(R.string.unable_to_set_sound, typeName));
			return;
		}

		// Reached only on success; listeners get the item and the type back.
		Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_AUDIO_ITEM, item);
		broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Source: the asset, else the pinned cached file, else the remote uri.
	 */
	private void copyTrack(AudioItem item, String folder, OutputStream target) throws IOException
	{
		HttpURLConnection connection = null;
		// The target is closed here in every case, so the caller hands over the stream.
		try (OutputStream out = target)
		{
			InputStream in;
			// Only non-asset items are looked up in the cache.
			File cached = (item.isAsset() ? null : AudioCacheService.findCachedFile(item.uri));
			// Assets are read relative to folder when one is given, e.g. folder "tracks" and uri
			// "a.mp3" open "tracks/a.mp3".
			if (item.isAsset())
				in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
			else if (cached != null)
				in = new FileInputStream(cached);
			else
			{
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				in = connection.getInputStream();
			}
			try (InputStream input = in)
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
		}
		finally
		{
			// A connection exists only when the remote branch was taken.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String getMimeType(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		String extension = (dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "");
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return (mimeType != null ? mimeType : "audio/*");
	}

	private static String getDirectoryName(int type)
	{
		// Any type other than notification or alarm, including unknown values, goes to the
		// ringtones folder, as in getTypeName.
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			return Environment.DIRECTORY_NOTIFICATIONS;
		if (type == RingtoneManager.TYPE_ALARM)
			return Environment.DIRECTORY_ALARMS;
		return Environment.DIRECTORY_RINGTONES;
	}

	private String getTypeName(int type)
	{
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			return getString(R.string.notification_sound);
		if (type == RingtoneManager.TYPE_ALARM)
			return getString(R.string.alarm_sound);
		return getString(R.string.ringtone);
	}

	private void sendError(String message)
	{
		// Error broadcasts carry only the message, not the item.
		Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
