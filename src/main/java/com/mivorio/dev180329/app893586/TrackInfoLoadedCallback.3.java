package com.mivorio.dev180329.app893586;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio467711 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio467711 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio467711.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings instead of null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio467711.refreshTrackInfoState(activity);
		// The track info fields are filled and refreshed before the dialog is prepared and shown.
		activity.showingTrackInfo = true;
		Audio467711.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
