/*
 * A Runnable that removes dialog 3 from the given player activity and shows a long toast saying
 * that track info could not be fetched.
 */
package com.ixlerel.dev14664.app724455;

import android.widget.Toast;

final class Audioplayer_1588742329_f74d16b967_TrackInfoFailure implements Runnable {
	final Audioplayer_1588742526_cadafcd4db audioplayer;
	
	Audioplayer_1588742329_f74d16b967_TrackInfoFailure(final Audioplayer_1588742526_cadafcd4db audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
