/*
 * Callbacks that fill the activity's track-info fields and show dialog 2, or remove dialog 3 and
 * show a toast when the lookup fails. MetadataFetchTask drives StreamInfoListener and
 * CacheMetadataTask drives TrackTagsListener, both on the main thread. ItemOnlyTrackInfo and
 * TrackInfoFailure are plain Runnables. Each keeps its activity, and all but TrackInfoFailure
 * their item, in final fields set by the constructor, and writes straight into the activity's
 * fields.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.widget.Toast;

/** Audio574158's track-info callbacks, joined to the screen members they use; not a screen. */
public class Audio574158 extends Audio574161
{
    static final class StreamInfoListener
    implements MetadataFetchTask.ResultListener {
        final Audio574158 activity;
        final AudioItem item;

        StreamInfoListener(Audio574158 audio574158, AudioItem audioItem) {
            this.activity = audio574158;
            this.item = audioItem;
        }

        @Override
        public final void onMetadataFetched(TrackInfo metadata) {
            this.activity.handleTrackResult(this.item, metadata);
        }

        @Override
        public final void onFetchFailed(String uri, int code) {
            // MetadataFetchTask reports only -1 (status page not fetched) and -3 (page
            // unreadable), so every failure it reports stores the uri. It then still calls
            // onMetadataFetched with TrackInfo.empty().
            if (code == -3 || code == -1) {
                this.activity.lastBadStreamUri = uri;
            }
        }
    }

    static final class TrackTagsListener
    implements TrackInfoListener {
        final Audio574158 activity;
        final AudioItem item;

        TrackTagsListener(Audio574158 audio574158, AudioItem audioItem) {
            this.activity = audio574158;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            // With no result, artist, album and year become empty strings, while title and
            // description still come from the item.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // A tag result carries no Shoutcast statistics, so this field is always blank on this
            // path.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    static final class ItemOnlyTrackInfo
    implements Runnable {
        final Audio574158 activity;
        final AudioItem item;

        ItemOnlyTrackInfo(Audio574158 audio574158, AudioItem audioItem) {
            this.activity = audio574158;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            // Unlike TrackTagsListener, prepareTrackInfoDialog runs here before the fields are
            // set. The dialog then shows only the item's own title and description, with no lookup
            // result.
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure
    implements Runnable {
        final Audio574158 activity;

        TrackInfoFailure(Audio574158 audio574158) {
            this.activity = audio574158;
        }

        @Override
        public final void run() {
            // Removes dialog 3, then reports the failure in a long toast; no track-info field or
            // showingTrackInfo is changed.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
