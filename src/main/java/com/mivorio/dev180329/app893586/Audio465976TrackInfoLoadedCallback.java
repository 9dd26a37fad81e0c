/*
 * Success path of a track-info lookup for one item: the activity's fields are rebuilt from the
 * item plus an optional TrackInfo, then dialog 2 replaces dialog 3. Given null, it leaves exactly
 * the state that Audio465976ShowTrackInfoRunnable does.
 */
package com.mivorio.dev180329.app893586;

final class Audio465976TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio465976 outer;
	final AudioItem item;

	Audio465976TrackInfoLoadedCallback(Audio465976 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	/**
	 * Closes dialog 3, fills the track-info fields and opens dialog 2. With no track info,
	 * artist, album and year are blanked so earlier values are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.loadTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on both branches, so this path never fills the Shoutcast field.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
