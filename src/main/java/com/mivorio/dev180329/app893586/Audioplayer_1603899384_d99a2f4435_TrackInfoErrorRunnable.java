/*
 * Failure handler for a track info request: run takes down dialog 3, then shows a long toast with
 * unable_to_get_track_info and leaves the track info fields untouched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1603899384_d99a2f4435_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1603899384_d99a2f4435 activity;

	Audioplayer_1603899384_d99a2f4435_TrackInfoErrorRunnable(
			Audioplayer_1603899384_d99a2f4435 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
