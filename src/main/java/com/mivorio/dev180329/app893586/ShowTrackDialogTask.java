/*
 * Runnable that closes dialog 3 and opens dialog 2 on the given Audio466018 with the item's title
 * and description, blanking the other track fields and clearing the pending lookup state.
 */
package com.mivorio.dev180329.app893586;

final class ShowTrackDialogTask implements Runnable {
	final Audio466018 outer;
	final AudioItem item;

	ShowTrackDialogTask(Audio466018 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
