/*
 * Passes the result of a remote station load back to the activity: metadata goes to loadTrackInfo
 * together with the item this listener was built for, while an error message is only stored, not
 * displayed here.
 */
package com.ixlerel.dev14664.app724455;

final class Audioplayer_1588742526_cadafcd4db_StationInfoListener implements RemoteLoadTask.Listener {

    final Audioplayer_1588742526_cadafcd4db activity;
    final AudioItem item;

    Audioplayer_1588742526_cadafcd4db_StationInfoListener(Audioplayer_1588742526_cadafcd4db activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.loadTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // The message is kept only for ERROR_NO_STATUS and ERROR_IO. All other codes are ignored.
        if (code == RemoteLoadTask.ERROR_NO_STATUS || code == RemoteLoadTask.ERROR_IO) {
            // A later error with either code replaces the stored message.
            activity.lastBadHtml = message;
        }
    }
}
