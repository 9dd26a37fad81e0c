/*
 * Fallback runnable bound to an Audioplayer_1635691395_c596a3664b activity. On run it closes
 * dialog 3, clears trackInfoTask and pendingItem, and sets the title and description from the
 * item. It then resets the scroll, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the item's own title and description with blank lookup fields, without a lookup.
 */
final class Audioplayer_1616224174_b4ab4cef86_ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1635691395_c596a3664b activity;
	final AudioItem item;

	Audioplayer_1616224174_b4ab4cef86_ShowTrackInfoRunnable(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
