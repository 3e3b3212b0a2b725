package com.ixlerel.dev14664.app724455;

/**
 * Info dialog callback. A null info still opens dialog 2 with the item's title and description, and
 * artist, album and year left blank.
 */
final class Audioplayer_1588742329_f74d16b967_TrackTagsListener implements TrackTagsCallback {
	final Audioplayer_1588742526_cadafcd4db audioplayer;
	final AudioItem item;
	
	Audioplayer_1588742329_f74d16b967_TrackTagsListener(final Audioplayer_1588742526_cadafcd4db audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags info) {	
		audioplayer.removeDialog(3);
		audioplayer.loadTask = null; audioplayer.pendingTrackInfo = null;
		
		audioplayer.trackInfoTitle = this.item.title;
		if (info != null) {
			audioplayer.trackInfoArtist = info.artist;
			audioplayer.trackInfoAlbum = info.album;
			audioplayer.trackInfoYear = info.year; 	
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = ""; 	
		}		
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = this.item.description;
		
		audioplayer.trackInfoScrollY = 0;
		// Set before showDialog(2), which therefore sees the flag as true.
		audioplayer.showingTrackInfo = true;
			
		audioplayer.showDialog(2);
	}

}
