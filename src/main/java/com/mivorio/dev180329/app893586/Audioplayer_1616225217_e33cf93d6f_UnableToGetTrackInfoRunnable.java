/*
 * Failure runnable for a track info lookup on Audioplayer_1616225217_e33cf93d6f. It leaves
 * trackInfoTask, pendingTrackItem and every track info field unchanged, and its toast uses the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. It does not start playback.
 */
final class Audioplayer_1616225217_e33cf93d6f_UnableToGetTrackInfoRunnable implements Runnable {
	private final Audioplayer_1616225217_e33cf93d6f outer;

	Audioplayer_1616225217_e33cf93d6f_UnableToGetTrackInfoRunnable(Audioplayer_1616225217_e33cf93d6f activity) {
		outer = activity;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
