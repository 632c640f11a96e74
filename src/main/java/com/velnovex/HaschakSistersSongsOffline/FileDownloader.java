/*
 * Runs downloads one at a time on the IntentService worker thread, each described by a request
 * intent's extras, and reports their course through local broadcasts. onHandleIntent reads the
 * source, destination and options, then calls downloadFile. downloadFile holds a wifi lock around
 * FileTransfer.download and announces the start. A DownloadProgressListener turns progress into
 * broadcasts and carries a cancel flag back to the transfer. Cancel requests are handled on the
 * main thread in onStartCommand, which flags both the service and the current listener and stops
 * the service. Each broadcast copies the request's extras, so receivers can match it to their
 * request.
 */
package com.velnovex.HaschakSistersSongsOffline;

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

/**
 * A service that downloads an URL to a file in the background.
 */
public class FileDownloader extends IntentService {

	/**
	 * This is the only request action that gets its own handling, in onStartCommand; the five
	 * constants below name outgoing broadcasts.
	 */
	private static final String ACTION_CANCEL   = "com.velnovex.HaschakSistersSongsOffline.FileDownloader.action.CANCEL";

	private static final String ACTION_DOWNLOADING = "com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOADED  = "com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_ERROR       = "com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.ERROR";
	private static final String ACTION_CANCELLED   = "com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_PROGRESS    = "com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.PROGRESS";

	/**
	 * The source URI.
	 */
	private static final String EXTRA_FROM_URI		    = "com.velnovex.HaschakSistersSongsOffline.extra.FROM_URI";
	/**
	 * The timestamp of the request.
	 */
	private static final String EXTRA_TIMESTAMP         = "com.velnovex.HaschakSistersSongsOffline.extra.TIMESTAMP";
	/**
	 * The destination path.
	 */
	private static final String EXTRA_TO_PATH		    = "com.velnovex.HaschakSistersSongsOffline.extra.TO_PATH";
	/**
	 * (Optional) The Accept header value for the request.
	 */
	private static final String EXTRA_ACCEPT_HEADER 	= "com.velnovex.HaschakSistersSongsOffline.extra.ACCEPT_HEADER";
	/**
	 * (Optional) List of MIME types that are not acceptable.
	 */
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velnovex.HaschakSistersSongsOffline.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * (Optional) Whether or not to overwrite an existing file. Can be true or false. The default is true.
	 */
	private static final String EXTRA_OVERWRITE         = "com.velnovex.HaschakSistersSongsOffline.extra.OVERWRITE";
	/**
	 * The error message of a failed download.
	 */
	private static final String EXTRA_ERROR_MESSAGE     = "com.velnovex.HaschakSistersSongsOffline.extra.ERROR_MESSAGE";
	/**
	 * The number of bytes downloaded so far.
	 */
	private static final String EXTRA_PROGRESS_BYTES    = "com.velnovex.HaschakSistersSongsOffline.extra.PROGRESS_BYTES";
	/**
	 * The total number of bytes.
	 */
	private static final String EXTRA_TOTAL_BYTES       = "com.velnovex.HaschakSistersSongsOffline.extra.TOTAL_BYTES";

	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts reach only receivers
	 * registered in this app's process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * The worker thread writes these as each download starts, and cancel requests read them on the
	 * main thread, so they are volatile.
	 */
	private volatile String fromUri;
	private volatile long   timestamp;
	/**
	 * Written on the main thread by cancel requests and onDestroy, and read on the worker thread
	 * after each download; the worker clears it as each download starts.
	 */
	private volatile boolean cancelled;
	/**
	 * A new listener replaces this for each download; the main thread reads it so a cancel or
	 * onDestroy can flag the transfer in progress.
	 */
	volatile DownloadProgressListener progressListener;

	/**
	 * IntentService uses this name for its worker thread.
	 */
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
		// Stopping the service also flags the running transfer, so the listener's next
		// reportProgress call returns true.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Ignore a cancel request that is older than the download in progress.
				boolean timestampsOk = true;
				// A zero timestamp on either side skips the check. For example, a cancel stamped
				// 100 is ignored against a download stamped 200, while one stamped 200 or later is
				// accepted.
				if (timestamp != 0 && this.timestamp != 0) {
					timestampsOk = timestamp >= this.timestamp;
				}
				// A null source cancels whatever is running. An empty source never matches. Any
				// other source must equal the current download's source.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampsOk)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(this.fromUri, intent);
					// stopSelf() without a start id stops the service, which leads to onDestroy.
					stopSelf();
				}
			}
		}
		// Cancel intents are passed on as well, so IntentService counts them when it stops itself;
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent inputIntent) {
		// Cancel intents reach this queue only so that IntentService counts them; onStartCommand
		// has already acted on them.
		if (ACTION_CANCEL.equals(inputIntent.getAction())) {
			return;
		}
		// Cleared here so that a cancel aimed at an earlier download does not stop this one.
		cancelled = false;
		fromUri = inputIntent.getStringExtra(EXTRA_FROM_URI);
		timestamp = inputIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = inputIntent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = inputIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = inputIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = inputIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			final File saveToFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, inputIntent);
			// The cancel check comes first, so a cancelled download is never reported as
			// downloaded. A null result without a cancel means downloadFile has already broadcast
			// an error.
			if (cancelled) {
				broadcastCancelled(fromUri, inputIntent);
			} else if (saveToFile != null) {
				broadcastDownloaded(fromUri, saveToFile.getAbsolutePath(), inputIntent);
			}
		} else {
			// Reached when the source or destination extra is missing; the error broadcast's
			// source may then be null.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), inputIntent);
		}
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent inputIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File saveToFile = new File(toPath);
		// A directory destination gets a file name that URLUtil guesses from the URL. The
		// exception thrown when no name is found is not caught in this class.
		if (saveToFile.isDirectory()) {
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null) {
				saveToFile = new File(saveToFile, filename);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		// If overwrite is disabled and the file exists already, keep the existing file.
		if (!overwrite && saveToFile.exists()) {
			// This path skips both the downloading broadcast and the transfer; onHandleIntent then
			// reports the existing file as downloaded.
			return saveToFile;
		}

		// Acquire a wifi lock while downloading.
		final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			// Turn off reference counting *before* we acquire the lock.
			if (wifiLock != null) {
				// Without reference counting, one release frees the lock however many times it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged, and the download goes on without the lock.
					e.printStackTrace();
				}
			}

			final String saveToFilePath = saveToFile.getAbsolutePath();

			// Announce that the URL is being downloaded.
			final Intent downloadingIntent = new Intent();
			downloadingIntent.setAction(ACTION_DOWNLOADING);
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (inputIntent != null) {
				// The request's extras are copied first and the source and resolved path are set
				// after them, so the resolved path overrides the requested one.
				downloadingIntent.putExtras(inputIntent.getExtras());
			}
			downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadingIntent.putExtra(EXTRA_TO_PATH, saveToFilePath);
			broadcastManager.sendBroadcast(downloadingIntent);

			// Download the URL.
			progressListener = new DownloadProgressListener(fromUri, new Intent(inputIntent));
			FileTransfer.download(fromUri, saveToFile, acceptHeader, unacceptableMimeTypes, progressListener);

			return saveToFile;
		} catch (IOException e) {
			e.printStackTrace();
			// After an error the method returns null, so onHandleIntent sends no downloaded
			// broadcast.
			broadcastError(fromUri, e.getMessage(), inputIntent);
		} finally {
			// Released in finally, so the lock is not kept after an IOException or a runtime
			// exception from the transfer.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastCancelled(final String fromUri, final Intent inputIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (inputIntent != null) {
			broadcastIntent.putExtras(inputIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloaded(final String fromUri, final String savedFilePath, final Intent inputIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (inputIntent != null) {
			broadcastIntent.putExtras(inputIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, savedFilePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fromUri, final String message, final Intent inputIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (inputIntent != null) {
			broadcastIntent.putExtras(inputIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Links FileTransfer and the service: progress reports become broadcasts, and the volatile
	 * cancelled flag, set from the main thread, goes back to the transfer through reportProgress.
	 */
	final class DownloadProgressListener implements FileTransfer.FetchListener {
		private String fromUri;
		private Intent requestIntent;
		volatile boolean cancelled;
		private long totalBytes;

		DownloadProgressListener(final String fromUri, final Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		/**
		 * Returns 5% of the total with a 2 MB floor. For example, 100 MB gives 5 MB, and 10 MB
		 * gives 0.5 MB, so 2 MB is used. Until setTotalBytes is called, totalBytes is 0 and the
		 * result is 2 MB.
		 */
		@Override
		public final int getBufferSize() {
			// 5% of total, at least 2 MB
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean reportProgress(final long progressBytes) {
			// Once cancelled, no progress broadcast is sent, and the return value tells the caller
			// that the download was cancelled.
			if (!cancelled) {
				broadcastDownloadProgress(fromUri, progressBytes, totalBytes, requestIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			// The stored total feeds both getBufferSize and each progress broadcast.
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Called through the listener on the transfer's thread; carries the request's extras plus the
	 * bytes so far and the total.
	 */
	void broadcastDownloadProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent requestIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			broadcastIntent.putExtras(requestIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
