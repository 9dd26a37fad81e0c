/*
 * Opens dialog 2 on an Audio467711 screen from an AudioItem alone. Dialog 3 is removed, the
 * pending lookup is dropped, and the shared trackInfo fields are rewritten before showDialog(2).
 */
package com.mivorio.dev180329.app893586;

final class Audio467711TrackInfoDialogRunnable implements Runnable {
	final Audio467711 activity;
	final AudioItem item;

	Audio467711TrackInfoDialogRunnable(final Audio467711 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		// Artist, album and year are always empty here.
		activity.trackInfoTitle = item.title;
		// The chained assignment sets all three fields to the same empty string.
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
