/*
 * Runs when a track-info lookup for an Audio467023 screen fails; the screen's track fields and
 * lookup state are left untouched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the info dialog.
 */
final class Audio467023TrackInfoErrorTask implements Runnable {

	Audio467023TrackInfoErrorTask(Audio467023 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio467023 owner;
}
