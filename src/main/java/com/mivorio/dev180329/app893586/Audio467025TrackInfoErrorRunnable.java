/*
 * On a failed track info lookup for Audio467025, closes dialog 3 and shows a long toast without
 * touching any track info field.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467025TrackInfoErrorRunnable implements Runnable
{
	final Audio467025 activity;
	
	Audio467025TrackInfoErrorRunnable(final Audio467025 activity)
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
