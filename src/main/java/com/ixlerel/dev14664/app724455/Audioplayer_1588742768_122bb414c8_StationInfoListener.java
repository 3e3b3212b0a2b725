/*
 * Passes the results of a remote load for one AudioItem back to the activity that created it:
 * station metadata goes to showTrackInfo with the item, and certain errors leave their message on
 * the activity.
 */
package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742768_122bb414c8_StationInfoListener
    implements RemoteLoadTask.Listener
{

    Audioplayer_1588742768_122bb414c8_StationInfoListener(Audioplayer_1588742768_122bb414c8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
    {
        // The item is kept from construction so the metadata is shown against the track it was
        // requested for.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only ERROR_NO_STATUS and ERROR_IO keep the returned text in lastBadHtml. Every other code is ignored.
        switch(code)
        {
        default:
            return;

        case RemoteLoadTask.ERROR_NO_STATUS: 
        case RemoteLoadTask.ERROR_IO: 
            activity.lastBadHtml = message;
            return;
        }
    }

    final Audioplayer_1588742768_122bb414c8 activity;
    final AudioItem item;
}
