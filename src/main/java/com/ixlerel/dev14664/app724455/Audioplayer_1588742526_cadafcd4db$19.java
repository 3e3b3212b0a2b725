package com.ixlerel.dev14664.app724455;

import android.widget.Toast;

final class Audioplayer_1588742526_cadafcd4db$19 implements Runnable {

    final Audioplayer_1588742526_cadafcd4db this$0;

    Audioplayer_1588742526_cadafcd4db$19(Audioplayer_1588742526_cadafcd4db audioplayer_1588742526_cadafcd4db) {
        this$0 = audioplayer_1588742526_cadafcd4db;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
