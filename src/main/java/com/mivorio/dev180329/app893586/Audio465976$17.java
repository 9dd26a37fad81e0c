package com.mivorio.dev180329.app893586;

final class Audio465976$17 implements TrackInfoCallback {
	final Audio465976 outer;
	final AudioItem item;

	Audio465976$17(Audio465976 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	/**
	 * Closes dialog 3, fills the separate-item fields and opens dialog 2. With no track info,
	 * artist, album and title are blanked so earlier values are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.separateAudio = item.audio;
		if (trackinfo != null) {
			outer.separateArtist = trackinfo.artist;
			outer.separateAlbum = trackinfo.album;
			outer.separateTitle = trackinfo.title;
		} else {
			outer.separateArtist = "";
			outer.separateAlbum = "";
			outer.separateTitle = "";
		}
		outer.separateComment = "";
		outer.separateDate = item.date;
		outer.updateSeparateFields();
		outer.separateIsSeparate = true;
		outer.prepareSeparateDialog();
		outer.showDialog(2);
	}
}
