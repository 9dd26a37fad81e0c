/*
 * Receives the result of a track lookup for one item and fills the owner's track-info fields from
 * it. Artist, album and year come from the result, or are blank when it is null, and title and
 * description always come from the item.
 */
package com.mivorio.dev180329.app893586;

final class AudioTrackInfoCallback implements TrackInfoCallback {

	final Audio467457 owner;
	final AudioItem item;
	
	AudioTrackInfoCallback(Audio467457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Clears dialog 3 and the pending lookup before filling the fields dialog 2 shows.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with blank lookup fields.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
	}

}
