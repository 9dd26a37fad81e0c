/*
 * Sets all track-info fields from the item alone and swaps dialog 3 for dialog 2, clearing
 * loadTask and pendingItem first. The result equals what Audio465976TrackInfoLoadedCallback sets
 * when given a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fallback that opens dialog 2 with only the item's title and description. Every tag field is
 * left blank.
 */
final class Audio465976ShowTrackInfoRunnable implements Runnable {
	final Audio465976 outer;
	final AudioItem item;

	Audio465976ShowTrackInfoRunnable(Audio465976 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.loadTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Reset to 0 so a scroll offset left from an earlier item is not reused.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
