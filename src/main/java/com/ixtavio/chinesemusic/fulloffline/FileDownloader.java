/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage (downloading, progress, downloaded, error, cancelled) as local broadcasts that carry the
 * request's extras. Cancel requests are handled on the main thread in onStartCommand, before
 * queueing, so they can stop the running download by setting the cancelled flags on the service
 * and on the current ProgressReporter, which returns its flag to UrlDownloader. Cancels for URIs
 * that are not running yet wait in queuedCancels and are applied when that URI's request reaches
 * onHandleIntent. Timestamps let a cancel skip downloads requested after it.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in
	 * onStartCommand, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and reset at the start of each download.
	 */
	private volatile boolean cancelled;
	/** Cancel stamps of URIs whose downloads wait in the queue, taken when their turn comes. */
	private final Map<String, Long> queuedCancels = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Set in onCreate, which runs before any request is handled, so every send method can use it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Replaced for each download, so a cancel reaches only the transfer that is running.
	 */
	ProgressReporter progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so a transfer still running on the worker thread stops when the
		// service is destroyed.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels are acted on here because onHandleIntent runs requests in order, so a cancel
		// handled there would wait behind the download it is meant to stop.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A missing timestamp reads as 0, which isStale never treats as stale.
				final long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// ignore cancel requests stamped before the current download
				boolean isStaleMessage = isStale(intentTimestamp, this.timestamp);
				// A null URI cancels whatever is running; an empty URI never matches; otherwise
				// the current URI is cancelled now, and a queued one when its turn comes.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && !isStaleMessage)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
				}
				// Every non-empty URI is recorded, even one that matched the running download; a
				// later request for that URI has a later stamp, so the entry is then found stale
				// and ignored.
				if (fromUri != null && fromUri.length() > 0)
					queuedCancels.put(fromUri, intentTimestamp);
			}
		}
		// Cancel requests are queued as well and return at once in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/** A cancel stamped before a download does not touch it; a missing stamp (0) never makes it stale. */
	private static boolean isStale(long cancelStamp, long downloadStamp) {
		// Example: a cancel stamped 100 against a download stamped 150 is stale; if either stamp
		// is 0 the result is false.
		return cancelStamp != 0 && downloadStamp != 0 && cancelStamp < downloadStamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Clears a flag left by the previous download or by an earlier cancel.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// A queued cancel is used up at this download's turn, whether it applies or is stale.
		Long cancelStamp = queuedCancels.remove(fromUri);
		// Example: a cancel stamped 200 for a download stamped 150 marks it cancelled before it
		// starts.
		if (cancelStamp != null && !isStale(cancelStamp, timestamp))
			cancelled = true;
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// A download cancelled before its turn never starts and sends no downloading broadcast.
		// The flag is checked again afterwards, so a cancel that arrives mid-transfer yields the
		// cancelled broadcast even if a file came back. A null result without cancellation means
		// an error was already broadcast.
		File downloadedFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		if (cancelled)
			sendCancelled(fromUri, intent);
		else if (downloadedFile != null)
			sendDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
	}

	/**
	 * Returns the target file, or null after broadcasting an I/O error. When overwrite is false
	 * and the file exists, it returns that file without downloading, so the caller still reports
	 * it as downloaded.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);
		// For a directory target, the file name is guessed from the URI. If no name can be
		// guessed, an exception escapes to onHandleIntent.
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, fileName);
		}

		if (overwrite || !toFile.exists()) {
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A full Wi-Fi lock keeps the radio awake for the whole transfer.
			WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Without reference counting, one release frees the lock however often it was
					// acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}

				sendDownloading(fromUri, toFile.getAbsolutePath(), intent);

				// Assigned before the transfer starts so that onStartCommand and onDestroy can
				// flag it; the copied intent lets progress broadcasts carry the request's extras.
				progressListener = new ProgressReporter(fromUri, new Intent(intent));

				UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), intent);
				return null;
			} finally {
				if( wifiLock != null && wifiLock.isHeld() )
					wifiLock.release();
			}
		}

		return toFile;
	}

	/**
	 * Each send method copies all of the request's extras into a fresh broadcast and then
	 * overwrites the URI and its own fields, so receivers can match the broadcast to its request.
	 */
	private void sendDownloading(String fromUri, String toPath, Intent fromIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			i.putExtras(fromIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent fromIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			i.putExtras(fromIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		// This overrides the request's path with the resolved file path, which differs when the
		// request named a directory.
		i.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	private void sendError(String fromUri, String errorMessage, Intent fromIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			i.putExtras(fromIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(i);
	}

	private void sendCancelled(String fromUri, Intent fromIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			i.putExtras(fromIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Passes UrlDownloader callbacks on as progress broadcasts and carries the cancel flag for one
	 * download.
	 */
	private final class ProgressReporter implements UrlDownloader.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		/**
		 * Written on the main thread and read on the worker thread.
		 */
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, but at least 2 MiB: a 100 MiB file gives 5 MiB chunks,
			// while a 10 MiB file or an unknown total (0) gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more progress broadcasts are sent, and the true result goes back
			// to the caller.
			if (!cancelled)
				sendDownloadProgress(fromUri, progressBytes, totalBytes, intent);
			return cancelled;
		}

		@Override
		public final boolean isCancelled() {
			return cancelled;
		}
	}

	private void sendDownloadProgress(String fromUri, long progressBytes, long totalBytes, Intent fromIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_DOWNLOAD_PROGRESS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			i.putExtras(fromIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Actions
	 */
	public static final String ACTION_DOWNLOADING = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOAD_PROGRESS = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_ERROR = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.ERROR";
	/**
	 * This is the only action sent to the service; the other actions are broadcasts the service
	 * sends out.
	 */
	public static final String ACTION_CANCEL = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.action.CANCEL";
	public static final String ACTION_CANCELLED = "com.ixtavio.chinesemusic.fulloffline.FileDownloader.broadcast.CANCELLED";

	/**
	 * Extra intent parameters
	 */
	public static final String EXTRA_FROM_URI = "com.ixtavio.chinesemusic.fulloffline.extra.FROM_URI";
	/**
	 * The request time, compared by isStale; a value of 0 or a missing value turns off the
	 * staleness check.
	 */
	public static final String EXTRA_TIMESTAMP = "com.ixtavio.chinesemusic.fulloffline.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.ixtavio.chinesemusic.fulloffline.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.ixtavio.chinesemusic.fulloffline.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixtavio.chinesemusic.fulloffline.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Read with a default of true, so a request without this extra always downloads.
	 */
	public static final String EXTRA_OVERWRITE = "com.ixtavio.chinesemusic.fulloffline.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.ixtavio.chinesemusic.fulloffline.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.ixtavio.chinesemusic.fulloffline.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.ixtavio.chinesemusic.fulloffline.extra.TOTAL_BYTES";
}
