/*
 * Does the same work as Audio467704TrackInfoCallback given a null trackInfo. It clears infoTask
 * and pendingItem, fills the owner's fields from the item alone, resets the scroll and sets
 * showingTrackInfo before showing dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows track info for an item with blank artist, album and year.
 */
final class Audio467704TrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio467704 owner;
	
	Audio467704TrackInfoTask(Audio467704 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.shoutcastInfo = "";
		
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
