package com.ixtavio.chinesemusic.fulloffline;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's statistics from its Shoutcast status page (/7.html on the stream server).
 */
public class MetadataFetchTask extends TrackInfoTask<String>
{
	/**
	 * Told on the main thread. After a failure onMetadataFetched still gets TrackInfo.empty().
	 */
	public interface ResultListener
	{
		void onMetadataFetched(TrackInfo info);

		/** code -1: the page could not be had; -3: it could not be read; uri is the stream that failed. */
		void onFetchFailed(String uri, int code);
	}

	private final ResultListener listener;
	private String uri;
	private int failCode;

	public MetadataFetchTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		uri = uris[0];
		String body;
		try
		{
			body = fetchStatusPage(uri);
		}
		catch (IOException e)
		{
			failCode = -1;
			return TrackInfo.empty();
		}

		// current listeners, status, peak, max, unique listeners, bitrate, song title (may hold commas)
		String[] parts = body.split(",", 7);
		if (parts.length == 7)
		{
			try
			{
				TrackInfo info = new TrackInfo();
				info.currentListeners = Integer.parseInt(parts[0].trim());
				info.status = Integer.parseInt(parts[1].trim());
				info.peakListeners = Integer.parseInt(parts[2].trim());
				info.maxListeners = Integer.parseInt(parts[3].trim());
				info.uniqueListeners = Integer.parseInt(parts[4].trim());
				info.bitrate = Integer.parseInt(parts[5].trim());
				info.currentSong = parts[6].trim();
				return info;
			}
			catch (NumberFormatException e)
			{
				// falls through to the unreadable case
			}
		}
		failCode = -3;
		return TrackInfo.empty();
	}

	/**
	 * GETs scheme://authority/7.html and returns the text inside its body, tags stripped.
	 */
	private static String fetchStatusPage(String streamUri) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
		try
		{
			// Shoutcast serves the page as HTML only to a browser's User-Agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			String html = scanner.hasNext() ? scanner.next() : "";
			return html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "")
					.replaceAll("<[^>]*>", "").trim();
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		if (failCode != 0)
			listener.onFetchFailed(uri, failCode);
		listener.onMetadataFetched(info);
	}
}
