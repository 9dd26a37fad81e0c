/*
 * Opens dialog 2 on an Audio467678 screen from an AudioItem alone, after removing dialog 3 and
 * dropping any pending lookup.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked so
 * values from an earlier track don't appear.
 */
final class Audio467678ShowTrackInfoRunnable implements Runnable {
	private final Audio467678 activity;
	private final AudioItem item;

	Audio467678ShowTrackInfoRunnable(final Audio467678 activity, final AudioItem item) {
	      this.activity = activity;
	      this.item = item;
	}

	@Override
	public final void run(){
	      this.activity.removeDialog(3);
	      // Nulling infoTask and pendingInfoItem marks that no lookup is outstanding.
	      this.activity.infoTask = null;
	      this.activity.pendingInfoItem = null;
	      this.activity.trackInfoTitle = this.item.title;
	      this.activity.trackInfoArtist = "";
	      this.activity.trackInfoAlbum = "";
	      this.activity.trackInfoYear = "";
	      this.activity.trackInfoShoutcast = "";
	      this.activity.trackInfoDescription = this.item.description;
	      // The new dialog opens at the top, and showingTrackInfo is set before showDialog(2).
	      this.activity.trackInfoScrollY = 0;
	      this.activity.showingTrackInfo = true;
	      this.activity.showDialog(2);
	}
}
