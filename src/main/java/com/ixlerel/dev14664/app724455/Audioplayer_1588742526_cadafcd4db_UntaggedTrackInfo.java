package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742526_cadafcd4db_UntaggedTrackInfo implements Runnable {

    final Audioplayer_1588742526_cadafcd4db activity;
    final AudioItem item;

    Audioplayer_1588742526_cadafcd4db_UntaggedTrackInfo(Audioplayer_1588742526_cadafcd4db activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info listener, but with no info: only title and description are filled,
        // and the other fields become empty strings.
        activity.removeDialog(3);
        activity.loadTask = null; activity.pendingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
