package com.ixlerel.dev14664.app724455;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Called by the playlist managers on their worker thread after a playlist was loaded.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/**
	 * Called by the playlist managers on their worker thread after an expansion, with the
	 * playlist from before the expansion.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
