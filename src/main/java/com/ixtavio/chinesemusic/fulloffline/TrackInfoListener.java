package com.ixtavio.chinesemusic.fulloffline;

/**
 * Receives the result of a file's tag lookup, on the main thread.
 */
public interface TrackInfoListener
{
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
