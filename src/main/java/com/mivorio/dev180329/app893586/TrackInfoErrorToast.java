/*
 * A Runnable that, when run, removes the player's dialog with id 3 and shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1616225431_111c83936c audioplayer;
	TrackInfoErrorToast(Audioplayer_1616225431_111c83936c audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
