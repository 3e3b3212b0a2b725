/*
 * Failure handler for a track-info request: it removes dialog 3 and shows a long toast, but unlike
 * the success paths it neither clears pendingTask and pendingItem nor sets showingTrackInfo.
 */
package com.ixlerel.dev14664.app724455;

import android.widget.Toast;

final class Audioplayer_1588742768_122bb414c8_TrackInfoFailure
    implements Runnable
{

    Audioplayer_1588742768_122bb414c8_TrackInfoFailure(Audioplayer_1588742768_122bb414c8 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the message appears.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1588742768_122bb414c8 activity;
}
