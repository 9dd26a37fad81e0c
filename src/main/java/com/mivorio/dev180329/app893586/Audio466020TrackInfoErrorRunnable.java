/*
 * Failure path of the lookup. Unlike the other two paths, it leaves trackInfoTask, pendingItem and
 * the track-info fields as they are and shows a long toast instead of dialog 2.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio466020TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast appears.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1635691395_c596a3664b outer;

	Audio466020TrackInfoErrorRunnable(Audioplayer_1635691395_c596a3664b activity) {
		super();
		outer = activity;
	}
}
