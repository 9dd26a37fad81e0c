/*
 * Turns a finished track-info lookup for one AudioItem into dialog 2 on an Audio467711 screen,
 * taking title and description from the item and artist, album and year from the result.
 */
package com.mivorio.dev180329.app893586;

final class Audio467711TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio467711 activity;
	final AudioItem item;

	Audio467711TrackInfoLoadedCallback(final Audio467711 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		// Nulling infoTask and trackInfoItem marks that no lookup is outstanding.
		activity.infoTask = null;
		activity.trackInfoItem = null;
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
		// Shoutcast is always cleared, and the next assignment starts the dialog at the top.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		// The track info fields are filled before the dialog is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
