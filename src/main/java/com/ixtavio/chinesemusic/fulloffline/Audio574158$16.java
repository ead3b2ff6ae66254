package com.ixtavio.chinesemusic.fulloffline;

final class Audio574158$16
implements MetadataFetchTask.ResultListener {
    final Audio574158 this$0;
    final AudioItem val$item;

    Audio574158$16(Audio574158 audio574158, AudioItem audioItem) {
        this.this$0 = audio574158;
        this.val$item = audioItem;
    }

    /**
     * Hands the item and the fetched metadata to the owning activity.
     */
    @Override
    public final void onMetadataFetched(TrackInfo metadata) {
        this.this$0.handleTrackResult(this.val$item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML. Other failures are ignored.
     */
    @Override
    public final void onFetchFailed(String html, int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
