/*
 * Completes a metadata lookup for the AudioItem captured at construction. It drops the owner's
 * metadataTask and pendingItem, writes the display fields and opens dialog 2. Artist, album and
 * year come from the TrackInfo when present; every other field is fixed or taken from the item.
 */
package com.mivorio.dev180329.app893586;

// onTrackInfo is called when we've got the information for a track.
 final class Audio467686TrackInfoLoadedCallback implements TrackInfoCallback {
	// Fields
	/* synthetic */ final Audio467686 activity;
	final AudioItem item;

	Audio467686TrackInfoLoadedCallback(final Audio467686 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The two dialogs are swapped: dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		// Both references are nulled even when trackInfo is null.
		this.activity.metadataTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The stream field is emptied on both branches, so no value from TrackInfo ever reaches
		// it.
		this.activity.trackInfoShoutcast = "";
		// The title and description always come from the audio item, whatever the lookup returned.
		this.activity.trackInfoDescription = item.description;
		this.activity.trackInfoScrollY = 0;
		// The flag and the scroll offset are set before the dialog is shown.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
