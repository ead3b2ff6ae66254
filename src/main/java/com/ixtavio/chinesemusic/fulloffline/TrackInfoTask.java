package com.ixtavio.chinesemusic.fulloffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * A background lookup of track info; the screens keep the running one so they can cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
	/**
	 * Reads title, artist, album and year from an AssetFileDescriptor, a local File or a remote
	 * uri String. Any failure gives TrackInfo.empty().
	 */
	protected static TrackInfo readTags(Object source)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (source instanceof AssetFileDescriptor)
			{
				AssetFileDescriptor fd = (AssetFileDescriptor) source;
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			else if (source instanceof File)
				retriever.setDataSource(((File) source).getPath());
			else
				retriever.setDataSource((String) source, new HashMap<String, String>());

			TrackInfo info = new TrackInfo();
			info.currentSong = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// nothing left to free
			}
		}
	}
}
