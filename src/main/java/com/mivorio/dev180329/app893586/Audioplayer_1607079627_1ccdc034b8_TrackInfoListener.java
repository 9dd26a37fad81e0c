package com.mivorio.dev180329.app893586;

final class Audioplayer_1607079627_1ccdc034b8_TrackInfoListener implements TrackInfoCallback {

		final Audioplayer_1607079627_1ccdc034b8 player;
		final AudioItem item;

		Audioplayer_1607079627_1ccdc034b8_TrackInfoListener(Audioplayer_1607079627_1ccdc034b8 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		/**
		 * A null info clears artist, album and year, so values from an earlier track are not
		 * shown. All fields are set before showDialog(2) builds the track info dialog.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// 3: buffering dialog, 2: track info dialog
			player.removeDialog(3);
			player.metadataTask = null;
			player.gettingTrackInfoItem = null;
			player.trackInfoTitle = item.title;
			if (info != null) {
				player.trackInfoArtist = info.artist;
				player.trackInfoAlbum = info.album;
				player.trackInfoYear = info.year;
			}
			else {
				player.trackInfoArtist = "";
				player.trackInfoAlbum = "";
				player.trackInfoYear = "";
			}
			player.trackInfoShoutcast = "";
			player.trackInfoDescription = item.description;
			player.trackInfoScrollY = 0;
			player.showingTrackInfo = true;
			player.showDialog(2);
		}
	}
