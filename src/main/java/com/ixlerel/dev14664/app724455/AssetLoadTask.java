package com.ixlerel.dev14664.app724455;

import android.content.res.AssetFileDescriptor;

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
		return readTags(params[0], null);
	}

	@Override
	protected void onPostExecute(TrackTags tags) {
		callback.onTagsLoaded(tags);
	}
}
