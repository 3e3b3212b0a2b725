package com.ixlerel.dev14664.app724455;

/**
 * The state of one audio file in an AudioCacheMap, keyed there by the URI it is downloaded from.
 */
public class CacheItem {

	/**
	 * AudioCacheService broadcasts the constant names as they are.
	 */
	public enum CacheStatus {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * The downloaded copy is kept for offline use: set when the download finishes, cleared when the
	 * file is deleted.
	 */
	public boolean pinned;

	/**
	 * The name of the file inside the cache directory; AudioCacheMap.getFilePath turns it into a
	 * path. Null until a download target is set.
	 */
	public String cacheFileUri;

	public CacheStatus status = CacheStatus.NONE;

	int progress;
	String tempPath;

	CacheItem() {
	}

	CacheItem(CacheItem item) {
		pinned = item.pinned;
		cacheFileUri = item.cacheFileUri;
		status = item.status;
		progress = item.progress;
		tempPath = item.tempPath;
	}

	/**
	 * The item of a URI that has no entry: not pinned, no file, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
