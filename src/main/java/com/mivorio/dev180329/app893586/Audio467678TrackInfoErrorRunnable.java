/*
 * Reports a failed track info lookup on an Audio467678 owner: run closes dialog 3, then shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467678TrackInfoErrorRunnable implements Runnable {
	private final Audio467678 activity;

	Audio467678TrackInfoErrorRunnable(final Audio467678 activity) {
	      this.activity = activity;
	}

	@Override
	public final void run(){
	      // Clears dialog 3 and shows a toast. No track info fields change.
	      this.activity.removeDialog(3);
	      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
