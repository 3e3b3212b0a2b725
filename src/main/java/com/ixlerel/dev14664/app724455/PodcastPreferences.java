package com.ixlerel.dev14664.app724455;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type saved under "PLAYER_TYPE"; STREAM when none is saved.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
