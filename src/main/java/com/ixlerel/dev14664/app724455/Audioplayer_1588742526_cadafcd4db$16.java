package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742526_cadafcd4db$16 implements RemoteLoadTask.Listener {

    final Audioplayer_1588742526_cadafcd4db this$0;
    final AudioItem val$item;

    Audioplayer_1588742526_cadafcd4db$16(Audioplayer_1588742526_cadafcd4db audioplayer_1588742526_cadafcd4db, AudioItem audioitem) {
        this$0 = audioplayer_1588742526_cadafcd4db;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
        this$0.loadTrackInfo(val$item, shoutcastmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // The message is kept only for error codes -3 and -1. All other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
