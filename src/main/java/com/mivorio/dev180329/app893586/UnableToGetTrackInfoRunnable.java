/*
 * Removes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	UnableToGetTrackInfoRunnable(Audio467685 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	/** Audio activity. */
	private final Audio467685 audio;
}
