/*
 * Fallback that swaps dialog 3 for dialog 2 on an Audioplayer_1635691395_c596a3664b activity using
 * the item alone, clearing trackInfoTask and pendingItem. It leaves the same state as
 * Audio466020TrackInfoLoadedCallback given a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audio466020ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		// Same display as the lookup callback but with no track info.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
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

	final AudioItem item;
	final Audioplayer_1635691395_c596a3664b outer;

	Audio466020ShowTrackInfoRunnable(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}
}
