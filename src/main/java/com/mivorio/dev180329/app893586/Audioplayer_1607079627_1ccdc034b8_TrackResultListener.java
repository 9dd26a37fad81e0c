/*
 * Passes the stream info result for one track, with that item, to the player's showTrackInfo. On
 * error it stores the message in the player's lastBadHtml, only for result codes -1 and -3.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1607079627_1ccdc034b8_TrackResultListener implements StreamInfoTask.DownloadListener2 {

		final Audioplayer_1607079627_1ccdc034b8 player;
		final AudioItem item;

		Audioplayer_1607079627_1ccdc034b8_TrackResultListener(Audioplayer_1607079627_1ccdc034b8 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo result) {
			player.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String message, int resultCode) {
				// only these result codes keep their message
				switch (resultCode) {
				case -3:
				case -1:
					player.lastBadHtml = message;
					break;
				}
		}
	}
