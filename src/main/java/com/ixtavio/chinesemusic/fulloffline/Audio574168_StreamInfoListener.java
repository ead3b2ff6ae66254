package com.ixtavio.chinesemusic.fulloffline;

/**
 * A listener that is informed when results for a particular track are loaded.
 */
final class Audio574168_StreamInfoListener implements MetadataFetchTask.ResultListener {

    /*
     * Record values when the listener is created.
     */
    private final Audio574168 owner;
    /**
     * Captured when the listener is created, so results are handled for this track even if the
     * owner moves on.
     */
    private final AudioItem item;

    Audio574168_StreamInfoListener(Audio574168 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Informs the track listener of a response received while loading the track.
     *
     * @param uri    The stream whose status page failed.
     * @param code   The response code.
     */
    @Override
    public final void onFetchFailed(String uri, int code) {
        // Keep the stream uri for these codes.
        if ((code == -3) || (code == -1)) {
            // Only codes -3 and -1 keep the uri. Any other code's uri is dropped.
            owner.lastBadStreamUri = uri;
        }
    }

    /**
     * Informs the track listener that the results of loading the track are available.
     *
     * @param result The result.
     */
    @Override
    public final void onMetadataFetched(TrackInfo result) {
        owner.handleTrackResult(item, result);
    }
}
