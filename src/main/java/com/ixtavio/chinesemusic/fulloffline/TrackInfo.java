package com.ixtavio.chinesemusic.fulloffline;

/**
 * What a track-info lookup found: Shoutcast statistics for a live stream, tags for a file.
 */
public class TrackInfo
{
	private static final TrackInfo EMPTY = new TrackInfo();

	/** Nonzero when the stream is online. */
	public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	public String artist = "", album = "", year = "";
	/** The song title: the stream's current song or the file's title tag. */
	String currentSong = "";

	/**
	 * The one shared "nothing found" instance; screens compare it by identity.
	 */
	public static TrackInfo empty()
	{
		return EMPTY;
	}

	public String getCurrentSong()
	{
		return currentSong != null ? currentSong : "";
	}
}
