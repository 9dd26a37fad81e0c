/*
 * Runnable that closes dialog 3 on the given Audio466018 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio466018 outer;

	TrackInfoErrorTask(Audio466018 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
