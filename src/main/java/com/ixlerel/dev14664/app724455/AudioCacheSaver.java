package com.ixlerel.dev14664.app724455;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published with putSharedCache under FILENAME to the app's
 * internal file of that name, and reports SAVED, ERROR, or CANCELLED when no map was published.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This service and AudioCacheUpdater are started with startForegroundService, so they go to the
	 * foreground at once. The "audio_cache" channel is the one AudioCacheService creates.
	 */
	static void goForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getSharedCache(filename);

		String action = "com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.SAVED";
		if (cache == null) {
			action = "com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				cache.write(getFileStreamPath(filename));
			} catch (IOException e) {
				e.printStackTrace();
				action = "com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.ERROR";
			}
		}

		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
