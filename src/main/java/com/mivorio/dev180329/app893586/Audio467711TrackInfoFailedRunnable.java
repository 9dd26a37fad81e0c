/*
 * Reports a failed track-info lookup on an Audio467711 screen with a long toast; the track fields
 * stay unchanged.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467711TrackInfoFailedRunnable implements Runnable {
	final Audio467711 activity;
	
	Audio467711TrackInfoFailedRunnable(final Audio467711 activity) {
		this.activity = activity;		
	}	

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast appears.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
