/*
 * Success path of a track-info lookup for one item. trackInfoTask and pendingItem are cleared, the
 * fields are rebuilt from the item and the optional TrackInfo, and dialog 2 is shown. A null
 * TrackInfo gives the same state as Audio466020ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio466020TrackInfoLoadedCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are rebuilt. A null info leaves artist, album
		// and year blank, and shoutcast is always blank.
		outer.removeDialog(3);
		// Cleared the same way in the fallback runnable, so either path leaves both fields null.
		outer.trackInfoTask = null;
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1635691395_c596a3664b outer;

	Audio466020TrackInfoLoadedCallback(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}
}
