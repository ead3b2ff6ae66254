/*
 * Runs readTags on the first asset descriptor passed to execute, closes that descriptor whether
 * reading returns or throws, and hands the resulting TrackInfo to the listener given at
 * construction.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class AssetItemMetadataFetchTask extends TrackInfoTask<AssetFileDescriptor>
{
	private final TrackInfoListener listener;

	public AssetItemMetadataFetchTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		try
		{
			// Only the first descriptor is read and closed; any further ones are left untouched.
			return readTags(descriptors[0]);
		}
		finally
		{
			try
			{
				descriptors[0].close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfoLoaded(info);
	}
}
