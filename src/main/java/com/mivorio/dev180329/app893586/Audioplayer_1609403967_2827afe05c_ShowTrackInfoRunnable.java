/*
 * Fallback step for the track info dialog. run clears trackInfoTask and pendingTrackInfoItem,
 * copies the item's title and description, blanks artist, album, year and Shoutcast, resets the
 * scroll and then shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog using only the item's title and description; every other field is
 * blank.
 */
final class Audioplayer_1609403967_2827afe05c_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1609403967_2827afe05c activity;
	final AudioItem item;

	Audioplayer_1609403967_2827afe05c_ShowTrackInfoRunnable(Audioplayer_1609403967_2827afe05c activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in the metadata listener.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll is reset and showingTrackInfo is set before showDialog(2), so the dialog is
		// created with the new state.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
