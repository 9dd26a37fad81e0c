/*
 * Ends a failed track-info lookup on Audio467705: it removes dialog 3, then shows a long toast
 * saying the track info is unavailable.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467705TrackInfoErrorRunnable implements Runnable {
	final Audio467705 audio;

	Audio467705TrackInfoErrorRunnable(Audio467705 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
