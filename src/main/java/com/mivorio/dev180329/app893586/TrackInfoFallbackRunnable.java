/*
 * Fills the activity's track-info fields with only the item's title and description, blanks the
 * other fields, clears the pending task and item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Does the same as Audioplayer_1616225217_e33cf93d6f_TrackInfoReadyCallback with no track info.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	private final Audioplayer_1616225217_e33cf93d6f outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audioplayer_1616225217_e33cf93d6f activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
