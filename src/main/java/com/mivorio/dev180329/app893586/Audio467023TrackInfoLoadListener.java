/*
 * Copies a lookup result for one AudioItem into the Audio467023 screen's shared trackInfo fields
 * and opens dialog 2. Title and description always come from the item, the rest from the result.
 */
package com.mivorio.dev180329.app893586;

/**
 * Displays the result of loading track information from the internet or another data source.
 */
final class Audio467023TrackInfoLoadListener implements TrackInfoCallback {

	Audio467023TrackInfoLoadListener(Audio467023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before the fields are rewritten and dialog 2 is shown.
		owner.removeDialog(3);
		// Clearing trackInfoTask and pendingItem marks that no lookup is still running.
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position restarts at the top for the new dialog.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio467023 owner;
	private final AudioItem item;
}
