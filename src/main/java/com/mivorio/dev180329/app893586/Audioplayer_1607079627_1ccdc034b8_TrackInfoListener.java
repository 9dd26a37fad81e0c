package com.mivorio.dev180329.app893586;

final class Audioplayer_1607079627_1ccdc034b8_TrackInfoListener implements TrackInfoCallback {

		final Audioplayer_1607079627_1ccdc034b8 player;
		final AudioItem item;

		Audioplayer_1607079627_1ccdc034b8_TrackInfoListener(Audioplayer_1607079627_1ccdc034b8 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		/**
		 * A null info clears title, artist and album, so values from an earlier track are not
		 * shown. All fields are set before showDialog(2) builds the track info dialog.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// 3: buffering dialog, 2: track info dialog
			player.removeDialog(3);
			player.cancelDialog();
			player.itemName = item.name;
			if (info != null) {
				player.title = info.title;
				player.artist = info.artist;
				player.album = info.album;
			}
			else {
				player.title = "";
				player.artist = "";
				player.album = "";
			}
			player.genre = "";
			player.itemDetail = item.detail;
			player.checkVisualizerAndResumePlaying();
			player.infoShown = true;
			player.startInfoService();
			player.showDialog(2);
		}
	}
