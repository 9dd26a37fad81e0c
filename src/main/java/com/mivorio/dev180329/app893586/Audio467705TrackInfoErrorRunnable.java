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

		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
