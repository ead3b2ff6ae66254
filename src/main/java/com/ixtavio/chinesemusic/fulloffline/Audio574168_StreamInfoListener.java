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
     * @param result The response text.
     * @param code   The response code.
     */
    @Override
    public final void onFetchFailed(String result, int code) {
        // Keep the response text for these codes.
        if ((code == -3) || (code == -1)) {
            // Only codes -3 and -1 keep the response text. Any other code's text is dropped.
            owner.lastBadHtml = result;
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
