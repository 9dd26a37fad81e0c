package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Displays an error message saying that track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio467682 audio;
	
	
	TrackInfoErrorRunnable(Audio467682 audio) {
		super();
		this.audio = audio;
	}

	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Toast needs a looper thread, so this must run on the UI thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
