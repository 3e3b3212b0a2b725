package com.ixlerel.dev14664.app724455;

import android.widget.Toast;

final class Audioplayer_1588742768_122bb414c8$19
    implements Runnable
{

    Audioplayer_1588742768_122bb414c8$19(Audioplayer_1588742768_122bb414c8 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the message appears. The duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1588742768_122bb414c8 this$0;
}
