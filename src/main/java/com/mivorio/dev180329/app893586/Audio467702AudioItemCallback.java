/*
 * Turns a finished track-info lookup for one AudioItem into dialog 2 on an Audio467702 screen,
 * filling the shared trackInfo fields from the item and the result before the dialog is shown.
 */
package com.mivorio.dev180329.app893586;

final class Audio467702AudioItemCallback implements TrackInfoCallback {
	
	final Audio467702 owner;
	final AudioItem item;
	
	Audio467702AudioItemCallback(Audio467702 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}	// Audio467702AudioItemCallback.<init>
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. When trackInfo is null, artist, album and year are set to
		// empty so values from an earlier track are not shown.
		owner.removeDialog(3);
		// Nulling trackInfoTask and trackInfoItem marks the lookup as finished.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is always blank, and the scroll position restarts at the top.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	// Audio467702AudioItemCallback.onTrackInfo
	
}	// Audio467702AudioItemCallback
