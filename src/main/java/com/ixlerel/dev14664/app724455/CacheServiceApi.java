package com.ixlerel.dev14664.app724455;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface CacheServiceApi {

	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}
}
