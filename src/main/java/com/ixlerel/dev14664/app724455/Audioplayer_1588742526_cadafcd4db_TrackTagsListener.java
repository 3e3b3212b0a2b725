package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742526_cadafcd4db_TrackTagsListener implements TrackTagsCallback {

    final Audioplayer_1588742526_cadafcd4db activity;
    final AudioItem item;

    Audioplayer_1588742526_cadafcd4db_TrackTagsListener(Audioplayer_1588742526_cadafcd4db activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags info) {
        // Replaces dialog 3 with dialog 2, filled from the item's title and description plus the
        // track info.
        activity.removeDialog(3);
        activity.loadTask = null; activity.pendingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        // When info is null, artist, album and year become empty strings rather than null.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is shown with the updated fields.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
