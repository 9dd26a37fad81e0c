/*
 * Runs when a track info lookup fails: dialog 3 is removed and a long toast with
 * unable_to_get_track_info is shown, while the activity's track info fields and pending task are
 * not touched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1603899465_9e9d8f9db1_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1635691358_44c9b47cfa activity;
	
	Audioplayer_1603899465_9e9d8f9db1_TrackInfoErrorRunnable(Audioplayer_1635691358_44c9b47cfa activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() 
	{
    	// Hide progress dialog
		activity.removeDialog(3);
		// Only the progress dialog is closed on failure; no details are shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
