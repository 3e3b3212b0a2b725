package com.ixlerel.dev14664.app724455;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's internal file FILENAME into an AudioCacheMap, publishes it with putSharedCache
 * and then reports LOADED; a missing file gives FILE_NOT_FOUND and an unreadable one ERROR. Every
 * answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.MERGE_AND_DELETE", false);

		String action = "com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.LOADED";
		try {
			AudioCacheService.putSharedCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
		} catch (FileNotFoundException e) {
			action = "com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.ERROR";
		}

		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FILENAME", filename);
		resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
