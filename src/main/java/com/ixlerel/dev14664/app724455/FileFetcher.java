package com.ixlerel.dev14664.app724455;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches an HTTP(S) URL into a file. The body goes to a ".part" file beside the target, which
 * replaces the target only once the whole body has arrived, so a failed or cancelled fetch leaves
 * no partial file behind.
 */
public final class FileFetcher {

	public interface FetchListener {
		/**
		 * Bytes to read between two progress reports; asked after setTotalBytes.
		 */
		int getUpdateThreshold();

		/**
		 * The length of the body, or -1 when the server does not tell it.
		 */
		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to cancel the fetch.
		 */
		boolean reportProgress(long progressBytes);
	}

	private FileFetcher() {
	}

	/**
	 * GETs fromUri with the given Accept header (none when null) and stores the body in file.
	 * Progress is reported each time another threshold of bytes has arrived and once at the end.
	 * Returns false when the listener cancelled. A status outside 200-299 and a Content-Type on the
	 * unacceptable list are IOExceptions.
	 */
	public static boolean download(String fromUri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
		URLConnection urlConnection = new URL(fromUri).openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + fromUri);
		}
		HttpURLConnection connection = (HttpURLConnection) urlConnection;
		File partFile = new File(file.getPath() + ".part");
		boolean complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode > 299) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			int threshold = listener.getUpdateThreshold();

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reportedBytes = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes - reportedBytes >= threshold) {
						reportedBytes = bytes;
						if (listener.reportProgress(bytes)) {
							return false;
						}
					}
				}
				if (bytes > reportedBytes) {
					if (listener.reportProgress(bytes)) {
						return false;
					}
				}
			} finally {
				in.close();
				out.close();
			}

			if ((file.exists() && !file.delete()) || !partFile.renameTo(file)) {
				throw new IOException("Unable to write " + file.getPath());
			}
			complete = true;
			return true;
		} finally {
			connection.disconnect();
			if (!complete) {
				partFile.delete();
			}
		}
	}
}
