/*
 * Runs when track info cannot be got: it closes dialog 3 and shows a long toast, leaving the
 * activity's track-info fields and pending load as they were.
 */
package com.ixlerel.dev14664.app724455;

import android.widget.Toast;

final class Audioplayer_1588742526_cadafcd4db_TrackInfoFailure implements Runnable {

    final Audioplayer_1588742526_cadafcd4db activity;

    Audioplayer_1588742526_cadafcd4db_TrackInfoFailure(Audioplayer_1588742526_cadafcd4db activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
