package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with only the item's title and description; all other fields are
 * blank.
 */
final class AudioItemRunnable implements Runnable {
	
	final Audio467702 owner;
	final AudioItem item;
	
	AudioItemRunnable(Audio467702 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}	// AudioItemRunnable.<init>
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike AudioItemCallback, this refreshes right after clearing and before the fields are
		// filled.
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	// AudioItemRunnable.run
	
}	// AudioItemRunnable
