/*
 * On a failed lookup, run closes dialog 3 and shows a long toast with unable_to_get_track_info;
 * metadataTask and pendingItem stay as they were.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

 final class Audio467686TrackInfoErrorRunnable implements Runnable {
	// Fields
	/* synthetic */ final Audio467686 activity;

	Audio467686TrackInfoErrorRunnable(final Audio467686 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
