package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742526_cadafcd4db$17 implements TrackInfoListener {

    final Audioplayer_1588742526_cadafcd4db this$0;
    final AudioItem val$item;

    Audioplayer_1588742526_cadafcd4db$17(Audioplayer_1588742526_cadafcd4db audioplayer_1588742526_cadafcd4db, AudioItem audioitem) {
        this$0 = audioplayer_1588742526_cadafcd4db;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Replaces dialog 3 with dialog 2, filled from the item's title and location plus the
        // track info.
        this$0.removeDialog(3);
        Audioplayer_1588742526_cadafcd4db.access$4500(this$0);
        this$0.infoTitle = val$item.title;
        // When info is null, artist, album and genre become empty strings rather than null.
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$item.location;
        Audioplayer_1588742526_cadafcd4db.access$4300(this$0);
        // Set before showDialog(2) so the dialog is shown with the updated fields.
        this$0.infoDialogUpdated = true;
        Audioplayer_1588742526_cadafcd4db.access$4700(this$0);
        this$0.showDialog(2);
    }
}
