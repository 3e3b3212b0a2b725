/*
 * Runnable that clears the activity's pending task and item, removes dialog 3 and shows dialog 2,
 * filling the track info from the item's title and description while leaving artist, album, year
 * and shoutcast as empty strings and resetting the scroll position to zero.
 */
package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742768_122bb414c8_UntaggedTrackInfo
    implements Runnable
{

    Audioplayer_1588742768_122bb414c8_UntaggedTrackInfo(Audioplayer_1588742768_122bb414c8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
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

    final Audioplayer_1588742768_122bb414c8 activity;
    final AudioItem item;
}
