package com.mivorio.dev180329.app893586;

/**
 * Shows track info for an item with blank artist, album and year. Unlike the callback, this
 * refreshes before the fields are filled in.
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
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.shoutcastInfo = "";
		
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
