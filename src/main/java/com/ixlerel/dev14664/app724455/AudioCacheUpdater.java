package com.ixlerel.dev14664.app724455;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished for a cache file other than AudioCacheService's
 * current one: KEY becomes downloaded and pinned with its file at PATH in the map of
 * AUDIO_CACHE_FILENAME (the published one, else the one on disk, else a new one), which is then
 * saved. SAVED hands KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back; a failed save gives ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.KEY");
		String path = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.PATH");

		Intent resultIntent = new Intent();
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.KEY", key);
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getSharedCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheMap.read(file);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			cache.setTempPath(key, path);
			cache.setPinned(key, true);
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cache.write(file);

			resultIntent.setAction("com.ixlerel.dev14664.app724455.AudioCacheUpdater.broadcast.SAVED");
			resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.PATH", path);
			resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY", intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY", false));
			resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
			resultIntent.setAction("com.ixlerel.dev14664.app724455.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
