/*
 * Runs on the owner to replace dialog 3 with dialog 2. Before showing it, it clears the pending
 * task and item, fills in the item's title and description, and blanks the other track-info
 * fields.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoShowTask implements Runnable {

	TrackInfoShowTask(Audio467023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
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

	private final Audio467023 owner;
	private final AudioItem item;
}
