/*
 * Handles a finished track-info lookup for one AudioItem on an Audio466018 screen. It copies the
 * item's title and description, plus any looked-up artist, album and year, into the screen's
 * fields and then opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audio466018TrackInfoCallback implements TrackInfoCallback {
	final Audio466018 outer;
	final AudioItem item;
	Audio466018TrackInfoCallback(Audio466018 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 and the pending lookup are cleared before dialog 2 is shown. A null info
		// leaves artist, album and year empty.
		outer.removeDialog(3);
		// Clearing infoTask and pendingItem records that no lookup is outstanding.
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
