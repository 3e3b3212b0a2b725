/*
 * Receives loaded tags for one AudioItem, fills the activity's track-info fields from the item and
 * the tags, then shows a dialog.
 */
package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742768_122bb414c8_TrackTagsListener
    implements TrackTagsCallback
{

    Audioplayer_1588742768_122bb414c8_TrackTagsListener(Audioplayer_1588742768_122bb414c8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags tags)
    {
        activity.removeDialog(3);
        // Clearing the pending task and item marks the request finished before the dialog opens.
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Null tags still show the dialog, with artist, album and year set to empty strings; the
        // Shoutcast field is always emptied because tags carry none.
        if(tags != null)
        {
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audioplayer_1588742768_122bb414c8 activity;
    final AudioItem item;
}
