/*
 * Ends a pending track lookup without any result. It closes dialog 3, clears the pending task and
 * item, fills the fields from the item alone with blank artist, album, year and shoutcast, then
 * shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class AudioTrackInfoRunnable implements Runnable {

	final Audio467457 owner;
	final AudioItem item;
	
	AudioTrackInfoRunnable(Audio467457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
