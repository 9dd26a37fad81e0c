package com.mivorio.dev180329.app893586;

final class Audio466020$17 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the fields are rebuilt. A null trackinfo leaves artist, album
		// and year blank, and shoutcast is always blank.
		outer.removeDialog(3);
		Audio466020.resetTrackInfoFields(outer);
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio466020.updateTrackInfoViews(outer);
		// The flag is set before dialog 2 is shown.
		outer.showingTrackInfo = true;
		Audio466020.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio466020 outer;

	Audio466020$17(Audio466020 audio_HLS, AudioItem audioitem) {
		super();
		outer = audio_HLS;
		item = audioitem;
	}
}
