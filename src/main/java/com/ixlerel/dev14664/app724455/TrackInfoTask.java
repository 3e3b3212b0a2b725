package com.ixlerel.dev14664.app724455;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Common base of the track info loaders and the type of the screens' running-task field. The
 * load runs in the background and its result is handed on in onPostExecute: on the main thread,
 * and never once the task has been cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Reads the tags of a bundled asset, given by its descriptor, which is closed when done, or
	 * else of an audio file, given by its path or by its http(s) URL.
	 */
	protected static TrackTags readTags(AssetFileDescriptor afd, String uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (afd != null) {
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else if (URLUtil.isNetworkUrl(uri)) {
				// setDataSource(String) opens local files only
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackTags.read(retriever);
		} catch (RuntimeException e) {
			// missing, or not a file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
				if (afd != null) {
					afd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
