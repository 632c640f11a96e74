/*
 * Downloads a URL into a file with HttpURLConnection, rejecting HTTP errors and unwanted content
 * types before any byte is written, and reports progress to a FetchListener that can stop the
 * copy.
 */
package com.velnovex.HaschakSistersSongsOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file.
 */
public class FileTransfer {

	public interface FetchListener {
		/**
		 * How many bytes to fetch between two progress reports.
		 */
		int getBufferSize();
		/**
		 * Returns true to stop the transfer.
		 */
		boolean reportProgress(long progressBytes);
		void setTotalBytes(long totalBytes);
	}

	/**
	 * An HTTP error status, or a Content-Type in unacceptableMimeTypes, is an IOException that
	 * says which.
	 */
	public static void download(final String fromUri, final File file, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final FetchListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP error " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String contentType = connection.getContentType();
			// "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing Content-Type becomes the
			// empty string.
			final String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase());
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}
			// getContentLength is -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLength());

			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long reportedBytes = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// With a buffer size of 65536 and full 8192-byte reads, reports come at 65536,
					// 131072 and so on.
					if (progressBytes - reportedBytes >= listener.getBufferSize()) {
						reportedBytes = progressBytes;
						if (listener.reportProgress(progressBytes)) {
							// Stopping leaves the partial file; the finally blocks still close
							// both streams and disconnect.
							return;
						}
					}
				}
				// A last report with the full count, whose answer is ignored; it can repeat the
				// previous count.
				listener.reportProgress(progressBytes);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
