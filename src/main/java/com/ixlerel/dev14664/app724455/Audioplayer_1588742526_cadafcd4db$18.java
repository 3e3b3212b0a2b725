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
        // Same as the track-info listener, but with no info: only title and location are filled,
        // and the other fields become empty strings.
        this$0.removeDialog(3);
        Audioplayer_1588742526_cadafcd4db.access$4500(this$0);
        Audioplayer_1588742526_cadafcd4db.access$4700(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$item.location;
        Audioplayer_1588742526_cadafcd4db.access$4300(this$0);
        this$0.infoDialogUpdated = true;
        this$0.showDialog(2);
    }
}
