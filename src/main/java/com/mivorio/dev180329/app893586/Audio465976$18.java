package com.mivorio.dev180329.app893586;

/**
 * Fallback that opens dialog 2 with only the item's audio and date. Every text field is left
 * blank.
 */
final class Audio465976$18 implements Runnable {
	final Audio465976 outer;
	final AudioItem item;

	Audio465976$18(Audio465976 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.prepareSeparateDialog();
		outer.separateAudio = item.audio;
		outer.separateArtist = "";
		outer.separateAlbum = "";
		outer.separateTitle = "";
		outer.separateComment = "";
		outer.separateDate = item.date;
		outer.updateSeparateFields();
		outer.separateIsSeparate = true;
		outer.showDialog(2);
	}
}
