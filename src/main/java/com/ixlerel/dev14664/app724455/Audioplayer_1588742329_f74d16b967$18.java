package com.ixlerel.dev14664.app724455;

/**
 * Fallback with no track info. Here access$4700 runs before the fields are filled and before
 * trackInfoShown is set.
 */
final class Audioplayer_1588742329_f74d16b967$18 implements Runnable {
	final Audioplayer_1588742329_f74d16b967 audioplayer;
	final AudioItem item;
	
	Audioplayer_1588742329_f74d16b967$18(final Audioplayer_1588742329_f74d16b967 this$0, final AudioItem item) {
		this.audioplayer = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1588742329_f74d16b967.access$4500(audioplayer);
		
		Audioplayer_1588742329_f74d16b967.access$4700(audioplayer);
				
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		
		Audioplayer_1588742329_f74d16b967.access$4300(audioplayer);
		audioplayer.trackInfoShown = true;
		
		audioplayer.showDialog(2);
	}
}
