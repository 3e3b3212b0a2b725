package com.ixlerel.dev14664.app724455;

/**
 * Listener for a remote load of one item; it passes results back to the activity together with
 * that item.
 */
final class Audioplayer_1588742768_122bb414c8$16
    implements RemoteLoadTask.Listener
{

    Audioplayer_1588742768_122bb414c8$16(Audioplayer_1588742768_122bb414c8 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        this$0.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            return;
        }
    }

    final Audioplayer_1588742768_122bb414c8 this$0;
    final AudioItem item;
}
