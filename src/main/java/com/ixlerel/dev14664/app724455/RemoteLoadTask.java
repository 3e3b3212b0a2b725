package com.ixlerel.dev14664.app724455;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (7.html) of a live stream, given the stream's URL. The
 * page lives at the root of the stream's server: http://host:port/stream has its status at
 * http://host:port/7.html.
 * <p>
 * Success hands the parsed page to onMetadata. A failure first tells onError the stream URL and
 * the error code, then hands empty() to onMetadata, so the info dialog still opens, showing no
 * stream section. Nothing is handed on once the task has been cancelled.
 */
public class RemoteLoadTask extends TrackInfoTask<String, ShoutcastMetadata> {

	public interface Listener {
		void onMetadata(ShoutcastMetadata metadata);

		/**
		 * @param message the stream URL whose status page could not be had
		 * @param code ERROR_IO or ERROR_NO_STATUS
		 */
		void onError(String message, int code);
	}

	/** The server could not be reached or did not answer. */
	public static final int ERROR_IO = -1;
	/** The answer was empty or not a status page. */
	public static final int ERROR_NO_STATUS = -3;

	private final Listener listener;
	private String streamUrl;
	private int errorCode;

	public RemoteLoadTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... params) {
		streamUrl = params[0];

		String page;
		try {
			page = fetch(new URL(new URL(streamUrl), "/7.html"));
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		}

		ShoutcastMetadata metadata = ShoutcastMetadata.parse(page);
		if (metadata == ShoutcastMetadata.empty()) {
			errorCode = ERROR_NO_STATUS;
			return null;
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if (metadata == null) {
			listener.onError(streamUrl, errorCode);
			metadata = ShoutcastMetadata.empty();
		}
		listener.onMetadata(metadata);
	}

	private static String fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// A SHOUTcast v1 server sends 7.html only to browsers; anyone else gets the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
