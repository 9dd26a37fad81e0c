/*
 * Applies a lookup result for the AudioItem captured at construction to the owner's track info
 * fields and opens dialog 2. trackInfoTask and pendingItem are nulled on every call.
 */
package com.mivorio.dev180329.app893586;

final class Audio467691TrackInfoLoadedCallback
		implements TrackInfoCallback {
	final Audioplayer_1635691395_c596a3664b activity;
	final AudioItem item;

	Audio467691TrackInfoLoadedCallback(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, and the fields are filled before showDialog(2) so the dialog
		// shows this item.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// Example: trackInfo == null leaves artist, album and year as empty strings rather than
		// values from an earlier item; shoutcast is empty in both cases.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
