package com.mivorio.dev180329.app893586;

/**
 * Shows the item's own title and description with blank lookup fields, without a lookup.
 */
final class Audioplayer_1616224174_b4ab4cef86$18 implements Runnable {

	final Audioplayer_1635691395_c596a3664b this$0;
	final AudioItem val$item;

	Audioplayer_1616224174_b4ab4cef86$18(Audioplayer_1635691395_c596a3664b this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
