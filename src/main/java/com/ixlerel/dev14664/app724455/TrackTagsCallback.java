package com.ixlerel.dev14664.app724455;

/**
 * Receives the tags read by AssetLoadTask or AudioLoadTask, on the main thread.
 */
public interface TrackTagsCallback {

	/**
	 * @param tags the file's tags, or null when it has none or cannot be read
	 */
	void onTagsLoaded(TrackTags tags);
}
