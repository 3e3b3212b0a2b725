package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742768_122bb414c8$18
    implements Runnable
{

    Audioplayer_1588742768_122bb414c8$18(Audioplayer_1588742768_122bb414c8 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same dialog sequence as the tags callback, but with no tags: every tag field is set to
        // an empty string.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1588742768_122bb414c8 this$0;
    final AudioItem item;
}
