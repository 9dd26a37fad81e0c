package com.mivorio.dev180329.app893586;

/**
 * Displays the result of loading track information from the internet or another data source.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {

	TrackInfoLoadListener(Audio467023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Dialog 3 is removed before the fields are rewritten and dialog 2 is shown.
		owner.removeDialog(3);
		Audio467023.clearTrackInfo(owner);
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
		Audio467023.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// This reset comes after the fields are filled, while TrackInfoShowTask resets first.
		Audio467023.resetTrackInfoState(owner);
		owner.showDialog(2);
	}

	private final Audio467023 owner;
	private final AudioItem item;
}
