/*
 * Runs when track info cannot be fetched for the Audioplayer_1635691395_c596a3664b activity. Only
 * dialog 3 and the toast are affected, so the track info fields and pending references keep their
 * values.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1616224174_b4ab4cef86_TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1635691395_c596a3664b activity;

	Audioplayer_1616224174_b4ab4cef86_TrackInfoErrorRunnable(Audioplayer_1635691395_c596a3664b activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
