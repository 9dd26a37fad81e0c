/*
 * Runs on the player after a track info lookup has failed: it drops progress dialog 3 and shows a
 * long toast, leaving every track info field as it was.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audioplayer_1611994754_349d1e52c6_TrackInfoErrorRunnable implements Runnable {
	Audioplayer_1611994754_349d1e52c6_TrackInfoErrorRunnable(Audioplayer_1611994754_349d1e52c6 player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		// 3: track info download progress dialog
		this.player.removeDialog(3);								
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Fixed at construction; its dialogs and context are the only things this runnable uses.
	 */
	private final Audioplayer_1611994754_349d1e52c6 player;
}
