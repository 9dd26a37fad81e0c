/*
 * Opens dialog 2 for an AudioItem when no track data is used, after clearing the owner's
 * metadataTask and pendingItem. It matches the null-result branch of the loaded callback, so both
 * paths leave the owner in the same state.
 */
package com.mivorio.dev180329.app893586;

// Runnable that shows the track info dialog with only the item's title
// and description.
 final class Audio467686ShowTrackInfoRunnable implements Runnable {
	// Fields
	/* synthetic */ final Audio467686 activity;
	final AudioItem item;

	Audio467686ShowTrackInfoRunnable(final Audio467686 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Artist, album, year and the stream field are blanked, so only the item's own title and
		// description appear.
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		// The scroll offset starts at 0 for each item shown.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
