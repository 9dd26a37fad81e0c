package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog without fetched details. Title, artist, album and genre are cleared
 * before showDialog(2) reads them.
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
			player.cancelDialog();
			player.startInfoService();
			player.itemName = item.name;
			player.title = "";
			player.artist = "";
			player.album = "";
			player.genre = "";
			player.itemDetail = item.detail;
			player.checkVisualizerAndResumePlaying();
			player.infoShown = true;
			player.showDialog(2);
		}
	}
