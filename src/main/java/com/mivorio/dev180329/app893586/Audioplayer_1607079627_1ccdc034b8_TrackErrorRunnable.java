/*
 * Closes the buffering dialog and shows a long toast saying track info could not be fetched, using
 * the player activity as the toast's Context.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1607079627_1ccdc034b8_TrackErrorRunnable implements Runnable {
		final Audioplayer_1607079627_1ccdc034b8 player;

		Audioplayer_1607079627_1ccdc034b8_TrackErrorRunnable(Audioplayer_1607079627_1ccdc034b8 player) { this.player = player; }

		@Override
		public final void run() {
			// 3: buffering dialog
			player.removeDialog(3);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
