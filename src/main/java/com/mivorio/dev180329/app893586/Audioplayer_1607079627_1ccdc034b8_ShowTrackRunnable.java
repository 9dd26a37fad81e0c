package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog without fetched details. Artist, album, year and the shoutcast text
 * are cleared before showDialog(2) reads them.
 */
final class Audioplayer_1607079627_1ccdc034b8_ShowTrackRunnable implements Runnable {
		final Audioplayer_1607079627_1ccdc034b8 player;
		final AudioItem item;

		Audioplayer_1607079627_1ccdc034b8_ShowTrackRunnable(Audioplayer_1607079627_1ccdc034b8 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run() {
			// 3: buffering dialog, 2: track info dialog
			player.removeDialog(3);
			player.metadataTask = null;
			player.gettingTrackInfoItem = null;
			player.trackInfoTitle = item.title;
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
			player.trackInfoShoutcast = "";
			player.trackInfoDescription = item.description;
			player.trackInfoScrollY = 0;
			player.showingTrackInfo = true;
			player.showDialog(2);
		}
	}
