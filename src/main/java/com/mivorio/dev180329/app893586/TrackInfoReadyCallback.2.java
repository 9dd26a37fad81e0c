package com.mivorio.dev180329.app893586;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	private final Audioplayer_1616225217_e33cf93d6f outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audioplayer_1616225217_e33cf93d6f arg2, final AudioItem item) {
		outer = arg2;
		this.item = item;
	}

	@Override
	public void onTrackInfoReady(TrackInfo trackInfo) {
		// Removes dialog 3 and starts playback before showing dialog 2. A null trackInfo leaves
		// artist, album and year empty, never null.
		outer.removeDialog(3);
		outer.startPlaying();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.clearStreamInfoTask();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
