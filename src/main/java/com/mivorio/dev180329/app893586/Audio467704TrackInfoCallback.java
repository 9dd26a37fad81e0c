/*
 * Receives track info for one item and clears the owner's infoTask and pendingItem. It copies the
 * item's title and description and the artist, album and year into owner fields, using blanks when
 * trackInfo is null. It also clears shoutcastInfo and resets the scroll. All fields are assigned
 * before dialog 2 is shown, so the dialog reads the new values.
 */
package com.mivorio.dev180329.app893586;

final class Audio467704TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio467704 owner;
	
	Audio467704TrackInfoCallback(Audio467704 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.shoutcastInfo = "";
		
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before the dialog is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
