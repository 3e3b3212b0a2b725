/*
 * Runs every test in PlaylistManagerJobs against one playlist manager service, which Robolectric
 * builds and creates. Each hook forwards to a static method of that class, and this class reads
 * the load status through readStatus.
 */
package com.ixlerel.dev14664.app724455;

import android.app.Service;
import android.content.ContextWrapper;

import org.robolectric.Robolectric;

public class PlaylistManager768Test extends PlaylistManagerJobs {

	@Override
	Service create() {
		return Robolectric.buildService(Audioplayer_1588742768_122bb414c8_PlaylistManager.class).create().get();
	}

	@Override
	String prefix() {
		return Audioplayer_1588742768_122bb414c8_PlaylistManager.getActionPrefix();
	}

	@Override
	void setCurrent(Playlist playlist) {
		Audioplayer_1588742768_122bb414c8_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist current() {
		return Audioplayer_1588742768_122bb414c8_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	LoadStatus status(ContextWrapper context) {
		return Audioplayer_1588742768_122bb414c8_PlaylistManager.readStatus(context);
	}
}
