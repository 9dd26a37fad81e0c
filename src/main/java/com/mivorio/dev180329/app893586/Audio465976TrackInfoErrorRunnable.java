/*
 * Failure path of the track-info lookup. Unlike the fallback and the loaded callback, it leaves
 * loadTask, pendingItem and all track-info fields as they are and opens no dialog 2.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio465976TrackInfoErrorRunnable implements Runnable {
	final Audio465976 outer;

	Audio465976TrackInfoErrorRunnable(Audio465976 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
