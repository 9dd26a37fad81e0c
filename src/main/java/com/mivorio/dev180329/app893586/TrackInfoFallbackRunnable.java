package com.mivorio.dev180329.app893586;

/**
 * Does the same as TrackInfoReadyCallback with no track info. The difference is that
 * resetTrackInfoDialog runs here before the fields are filled.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	private final Audioplayer_1616225217_e33cf93d6f outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audioplayer_1616225217_e33cf93d6f arg2, final AudioItem item) {
		outer = arg2;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.startPlaying();
		outer.resetTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.clearStreamInfoTask();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
