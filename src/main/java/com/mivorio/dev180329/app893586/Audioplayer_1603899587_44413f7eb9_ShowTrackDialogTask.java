/*
 * Fallback that opens the details dialog with no lookup data at all; like the success callbacks,
 * it also ends the pending lookup on the player before dialog 2 is shown.
 */
package com.mivorio.dev180329.app893586;

/**
 * Opens the details dialog with only title and description from the item, all else blank.
 */
final class Audioplayer_1603899587_44413f7eb9_ShowTrackDialogTask implements Runnable {
	
	final Audioplayer_1603899587_44413f7eb9 outer;
	final AudioItem item;
	
	Audioplayer_1603899587_44413f7eb9_ShowTrackDialogTask(Audioplayer_1603899587_44413f7eb9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Clearing metadataTask and pendingItem leaves the player with no lookup pending once this
		// dialog opens.
		this.outer.metadataTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
