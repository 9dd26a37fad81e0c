/*
 * Removes dialog 3, then shows the unable_to_get_track_info string in a long toast on the
 * Audio467026 instance.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(final Audio467026 audio) {
		this.audio = audio;
	}

	final Audio467026 audio;
	@Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
