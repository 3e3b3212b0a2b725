package com.ixlerel.dev14664.app724455;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its path or by its http(s) URL.
 */
public class AudioLoadTask extends TrackInfoTask<String, TrackTags> {

	private final TrackTagsCallback callback;

	public AudioLoadTask(TrackTagsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackTags doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource(String) opens local files only
			if (URLUtil.isNetworkUrl(uri)) {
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
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackTags tags) {
		callback.onTagsLoaded(tags);
	}
}
