/*
 * On a failed lookup, run closes dialog 3 and shows a long unable_to_get_track_info toast;
 * trackInfoTask and pendingItem are not touched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467691TrackInfoErrorRunnable
		implements Runnable {
	final Audioplayer_1635691395_c596a3664b activity;

	Audio467691TrackInfoErrorRunnable(Audioplayer_1635691395_c596a3664b activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
