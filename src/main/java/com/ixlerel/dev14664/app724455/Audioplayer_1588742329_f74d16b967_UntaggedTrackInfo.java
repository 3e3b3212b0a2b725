package com.ixlerel.dev14664.app724455;

/**
 * Fallback with no track info. Here the pending load is dropped before the fields are filled and
 * before showingTrackInfo is set.
 */
final class Audioplayer_1588742329_f74d16b967_UntaggedTrackInfo implements Runnable {
	final Audioplayer_1588742526_cadafcd4db audioplayer;
	final AudioItem item;
	
	Audioplayer_1588742329_f74d16b967_UntaggedTrackInfo(final Audioplayer_1588742526_cadafcd4db audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.loadTask = null; audioplayer.pendingTrackInfo = null;
		
				
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		
		audioplayer.trackInfoScrollY = 0;
		audioplayer.showingTrackInfo = true;
		
		audioplayer.showDialog(2);
	}
}
