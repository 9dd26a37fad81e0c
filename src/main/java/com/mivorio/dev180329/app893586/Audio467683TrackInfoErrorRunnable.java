/*
 * Closes dialog 3 and shows a long unable_to_get_track_info toast after a failed lookup; no owner
 * fields are changed.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467683TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1635691395_c596a3664b outer;

	Audio467683TrackInfoErrorRunnable(Audioplayer_1635691395_c596a3664b activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
