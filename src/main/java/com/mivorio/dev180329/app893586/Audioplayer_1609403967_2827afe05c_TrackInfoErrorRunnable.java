/*
 * Failure step for a track info lookup: after run, the activity's trackInfoTask,
 * pendingTrackInfoItem and track info fields are unchanged. Only dialog 3 is gone and the toast is
 * up.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1609403967_2827afe05c_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1609403967_2827afe05c activity;

	Audioplayer_1609403967_2827afe05c_TrackInfoErrorRunnable(Audioplayer_1609403967_2827afe05c activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
