/*
 * Handles a finished track info lookup for one item on the Audioplayer_1635691395_c596a3664b
 * activity. It closes dialog 3, clears trackInfoTask and pendingItem, writes the fields and opens
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1616224174_b4ab4cef86_TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audioplayer_1635691395_c596a3664b activity;
	final AudioItem item;

	Audioplayer_1616224174_b4ab4cef86_TrackInfoLoadedCallback(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills the track-info fields from the lookup. Title and description always come from the
	 * item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Both lookup references go to null first, before any field is written or dialog 2 opens.
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year blank instead of keeping earlier values.
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on both branches, and nothing from trackInfo is copied into it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set before the dialog is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
