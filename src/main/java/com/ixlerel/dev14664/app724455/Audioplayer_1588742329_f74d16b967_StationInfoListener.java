/*
 * Receives the outcome of a remote station load: metadata goes with the bound item to the player's
 * loadTrackInfo, and some errors leave their message in lastBadHtml.
 */
package com.ixlerel.dev14664.app724455;

/**
 * Station metadata callback tied to one AudioItem.
 */
final class Audioplayer_1588742329_f74d16b967_StationInfoListener implements RemoteLoadTask.Listener {
	final Audioplayer_1588742526_cadafcd4db audioplayer;
	final AudioItem item;
	
	Audioplayer_1588742329_f74d16b967_StationInfoListener(final Audioplayer_1588742526_cadafcd4db audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}	
	
	@Override
	public final void onMetadata(ShoutcastMetadata data) {
		// The item passed is the one given at construction, not read from the player.
		audioplayer.loadTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String message, int code) {
		// only these two codes keep their message
		if (code == RemoteLoadTask.ERROR_NO_STATUS || code == RemoteLoadTask.ERROR_IO) {
			// Overwrites any earlier message; for other codes lastBadHtml keeps its previous
			// value.
			audioplayer.lastBadHtml = message;
		}
	}
}
