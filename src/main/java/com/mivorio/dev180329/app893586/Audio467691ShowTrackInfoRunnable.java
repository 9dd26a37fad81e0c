/*
 * Shows dialog 2 using only the AudioItem: title and description from the item, artist, album,
 * year and shoutcast as empty strings, and scroll offset 0. trackInfoTask and pendingItem are
 * nulled after dialog 3 is removed.
 */
package com.mivorio.dev180329.app893586;

final class Audio467691ShowTrackInfoRunnable
		implements Runnable {
	final Audioplayer_1635691395_c596a3664b activity;
	final AudioItem item;

	Audio467691ShowTrackInfoRunnable(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the TrackInfoCallback path with no track info.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
