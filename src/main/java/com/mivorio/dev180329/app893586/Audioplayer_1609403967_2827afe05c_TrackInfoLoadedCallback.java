/*
 * Completes a track info lookup. onTrackInfo closes dialog 3 and clears trackInfoTask and
 * pendingTrackInfoItem before writing the trackInfo fields, so no lookup is recorded as in
 * progress once dialog 2 opens.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fills the track info fields for the captured item from fetched metadata, then shows dialog 2.
 */
final class Audioplayer_1609403967_2827afe05c_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1609403967_2827afe05c activity;
	final AudioItem item;

	Audioplayer_1609403967_2827afe05c_TrackInfoLoadedCallback(Audioplayer_1609403967_2827afe05c activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, but title and description always come from
		// the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blank on both branches, and nothing from TrackInfo feeds it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top with the new values.
		activity.trackInfoScrollY = 0;
		// Set after every field is written and just before showDialog(2).
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
