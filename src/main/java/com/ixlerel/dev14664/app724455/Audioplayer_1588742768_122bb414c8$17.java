package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742768_122bb414c8$17
    implements TrackTagsCallback
{

    Audioplayer_1588742768_122bb414c8$17(Audioplayer_1588742768_122bb414c8 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onTagsLoaded(TrackTags tags)
    {
        // Dialog 3 is removed before dialog 2 is shown, and every trackInfo field is set before
        // showDialog(2) so the dialog is built from this item's values.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // Null tags give empty strings, so the artist, album and year fields never hold null.
        if(tags != null)
        {
            this$0.trackInfoArtist = tags.artist;
            this$0.trackInfoAlbum = tags.album;
            this$0.trackInfoYear = tags.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared so no value from an earlier item stays in the dialog.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1588742768_122bb414c8 this$0;
    final AudioItem item;
}
