package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742526_cadafcd4db$17 implements TrackTagsCallback {

    final Audioplayer_1588742526_cadafcd4db this$0;
    final AudioItem val$item;

    Audioplayer_1588742526_cadafcd4db$17(Audioplayer_1588742526_cadafcd4db audioplayer_1588742526_cadafcd4db, AudioItem audioitem) {
        this$0 = audioplayer_1588742526_cadafcd4db;
        val$item = audioitem;
    }

    @Override
    public final void onTagsLoaded(TrackTags info) {
        // Replaces dialog 3 with dialog 2, filled from the item's title and description plus the
        // track info.
        this$0.removeDialog(3);
        this$0.loadTask = null; this$0.pendingTrackInfo = null;
        this$0.trackInfoTitle = val$item.title;
        // When info is null, artist, album and year become empty strings rather than null.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is shown with the updated fields.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
