/*
 * The same four track-info callbacks as Audio574158's, bound to Audio574164. Stream statistics and
 * file tags fill the activity's track-info fields and show dialog 2, and a Runnable fills them
 * from the item alone. Another Runnable removes dialog 3 and shows a toast. Each keeps its
 * activity, and all but TrackInfoFailure their item, in final fields set by the constructor.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.widget.Toast;

/** Audio574164's track-info callbacks, joined to the screen members they use; not a screen. */
public class Audio574164 extends Audio574161
{
	static final class StreamInfoListener
		implements MetadataFetchTask.ResultListener
	{

		@Override
		public final void onMetadataFetched(TrackInfo metadata)
		{
			// After a failure MetadataFetchTask calls onFetchFailed first and then this method
			// with TrackInfo.empty(), so handleTrackResult sees the shared empty instance, which
			// screens compare by identity.
			activity.handleTrackResult(item, metadata);
		}

		@Override
		public final void onFetchFailed(String uri, int code)
		{
			// Only codes -3 and -1 keep the uri on the activity. Other errors are dropped.
			if (code == -3 || code == -1)
			{
				activity.lastBadStreamUri = uri;
			}
		}

		final Audio574164 activity;
		final AudioItem item;

		StreamInfoListener(Audio574164 activity, AudioItem item)
		{
			super();
			this.activity = activity;
			this.item = item;
		}
	}

	static final class TrackTagsListener
		implements TrackInfoListener
	{

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackinfo)
		{
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.trackInfoTitle = item.title;
			// With no result, artist, album and year become empty strings; title and description
			// always come from the item.
			if (trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfo();
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(2);
		}

		final Audio574164 activity;
		final AudioItem item;

		TrackTagsListener(Audio574164 activity, AudioItem item)
		{
			super();
			this.activity = activity;
			this.item = item;
		}
	}

	static final class ItemOnlyTrackInfo
		implements Runnable
	{

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.clearTrackInfo();
			// The dialog is prepared before the fields are set here, the reverse of
			// TrackTagsListener's order.
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfo();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}

		final Audio574164 activity;
		final AudioItem item;

		ItemOnlyTrackInfo(Audio574164 activity, AudioItem item)
		{
			super();
			this.activity = activity;
			this.item = item;
		}
	}

	static final class TrackInfoFailure
		implements Runnable
	{

		@Override
		public final void run()
		{
			// Dialog 3 is removed first.
			activity.removeDialog(3);
			// The failure leaves the track-info fields and showingTrackInfo untouched; only the
			// toast tells the user.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio574164 activity;

		TrackInfoFailure(Audio574164 activity)
		{
			super();
			this.activity = activity;
		}
	}
}
