package com.ixtavio.chinesemusic.fulloffline;

import java.io.File;

/**
 * Reads the tags of a remote track, from its cached file when there is one.
 */
public class CacheMetadataTask extends TrackInfoTask<String>
{
	private final TrackInfoListener listener;

	public CacheMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		File cached = AudioCacheService.findCachedFile(uris[0]);
		return cached != null ? readTags(cached) : readTags(uris[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfoLoaded(info);
	}
}
