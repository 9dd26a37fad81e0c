/*
 * Opens dialog 2 on an Audio467702 screen without looked-up tags, after removing dialog 3 and
 * dropping the pending lookup.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with only the item's title and description; all other fields are
 * blank.
 */
final class Audio467702AudioItemRunnable implements Runnable {
	
	final Audio467702 owner;
	final AudioItem item;
	
	Audio467702AudioItemRunnable(Audio467702 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}	// Audio467702AudioItemRunnable.<init>
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Nulling trackInfoTask and trackInfoItem marks that nothing is still loading.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog starts at the top, and showingTrackInfo is set before showDialog(2).
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	// Audio467702AudioItemRunnable.run
	
}	// Audio467702AudioItemRunnable
