package com.ixlerel.dev14664.app724455;

/**
 * Info dialog callback. A null info still opens dialog 2 with the item's title and path, and
 * artist, album and genre left blank.
 */
final class Audioplayer_1588742329_f74d16b967$17 implements TrackInfoListener {
	final Audioplayer_1588742329_f74d16b967 audioplayer;
	final AudioItem item;
	
	Audioplayer_1588742329_f74d16b967$17(final Audioplayer_1588742329_f74d16b967 this$0, final AudioItem item) {
		this.audioplayer = this$0;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {	
		audioplayer.removeDialog(3);
		Audioplayer_1588742329_f74d16b967.access$4500(audioplayer);
		
		audioplayer.infoTitle = this.item.title;
		if (info != null) {
			audioplayer.infoArtist = info.artist;
			audioplayer.infoAlbum = info.album;
			audioplayer.infoGenre = info.genre; 	
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = ""; 	
		}		
		audioplayer.infoComment = "";
		audioplayer.infoPath = this.item.path;
		
		Audioplayer_1588742329_f74d16b967.access$4300(audioplayer);
		// Set before access$4700, which therefore sees the flag as true.
		audioplayer.trackInfoShown = true;
		Audioplayer_1588742329_f74d16b967.access$4700(audioplayer);
			
		audioplayer.showDialog(2);
	}

}
