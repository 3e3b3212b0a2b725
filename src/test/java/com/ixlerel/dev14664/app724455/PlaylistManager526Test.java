/*
 * Runs every test in PlaylistManagerJobs against one playlist manager service, which Robolectric
 * builds and creates. Each hook forwards to a static method of that class: getActionPrefix for the
 * prefix, the current-playlist getter and setter, and getStatus for the stored load status.
 */
package com.ixlerel.dev14664.app724455;

import android.app.Service;
import android.content.ContextWrapper;

import org.robolectric.Robolectric;

public class PlaylistManager526Test extends PlaylistManagerJobs {

	@Override
	Service create() {
		return Robolectric.buildService(Audioplayer_1588742526_cadafcd4db_PlaylistManager.class).create().get();
	}

	@Override
	String prefix() {
		return Audioplayer_1588742526_cadafcd4db_PlaylistManager.getActionPrefix();
	}

	@Override
	void setCurrent(Playlist playlist) {
		Audioplayer_1588742526_cadafcd4db_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist current() {
		return Audioplayer_1588742526_cadafcd4db_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	LoadStatus status(ContextWrapper context) {
		return Audioplayer_1588742526_cadafcd4db_PlaylistManager.getStatus(context);
	}
}
