package com.ixlerel.dev14664.app724455;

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
		return readTags(null, params[0]);
	}

	@Override
	protected void onPostExecute(TrackTags tags) {
		callback.onTagsLoaded(tags);
	}
}
