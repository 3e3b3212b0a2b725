package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742526_cadafcd4db$18 implements Runnable {

    final Audioplayer_1588742526_cadafcd4db this$0;
    final AudioItem val$item;

    Audioplayer_1588742526_cadafcd4db$18(Audioplayer_1588742526_cadafcd4db audioplayer_1588742526_cadafcd4db, AudioItem audioitem) {
        this$0 = audioplayer_1588742526_cadafcd4db;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same as the track-info listener, but with no info: only title and description are filled,
        // and the other fields become empty strings.
        this$0.removeDialog(3);
        this$0.loadTask = null; this$0.pendingTrackInfo = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
