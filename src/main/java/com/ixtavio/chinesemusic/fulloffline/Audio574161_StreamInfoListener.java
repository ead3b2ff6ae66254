/*
 * Forwards a metadata fetch for one AudioItem to the Audio574161 activity: a result goes to
 * handleTrackResult together with that item, while failure codes -3 and -1 record the URI in
 * lastBadStreamUri, and any other code is ignored.
 */
package com.ixtavio.chinesemusic.fulloffline;

final class Audio574161_StreamInfoListener
implements MetadataFetchTask.ResultListener {
    final Audio574161 activity;
    final AudioItem item;

    Audio574161_StreamInfoListener(Audio574161 audio574161, AudioItem audioItem) {
        this.activity = audio574161;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackInfo metadata) {
        this.activity.handleTrackResult(this.item, metadata);
    }

    @Override
    public final void onFetchFailed(String uri, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadStreamUri = uri;
        }
    }
}
