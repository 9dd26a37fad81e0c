/*
 * Reports a failed track-info lookup on an Audio467702 screen; the track fields and the pending
 * lookup state are left as they were.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast in its place.
 */
final class Audio467702TrackInfoErrorRunnable implements Runnable {
	
	final Audio467702 owner;
	
	Audio467702TrackInfoErrorRunnable(Audio467702 audio) {
		this.owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}	// Audio467702TrackInfoErrorRunnable.run
	
}	// Audio467702TrackInfoErrorRunnable
