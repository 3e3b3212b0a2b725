package com.ixlerel.dev14664.app724455;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The asset's descriptor is closed when done.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {

	private final TrackTagsCallback callback;

	public AssetLoadTask(TrackTagsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackTags doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackTags.read(retriever);
		} catch (RuntimeException e) {
			// not a file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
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
