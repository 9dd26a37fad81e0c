package com.mivorio.dev180329.app893586;

final class Audio466020$18 implements Runnable {
	@Override
	public final void run() {
		// Same display as the lookup callback but with no track info. Here the dialog is prepared
		// before the fields are filled.
		outer.removeDialog(3);
		Audio466020.resetTrackInfoFields(outer);
		Audio466020.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio466020.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio466020 outer;

	Audio466020$18(Audio466020 audio_HLS, AudioItem audioitem) {
		super();
		outer = audio_HLS;
		item = audioitem;
	}
}
