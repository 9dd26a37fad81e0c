/*
 * As a Runnable, it ends the wait with an error message only: metadataTask and pendingItem keep
 * their values, and dialog 2 is never opened from here.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Removes the same dialog the track-info paths remove and shows a toast. No detail fields change.
 */
final class Audioplayer_1603899587_44413f7eb9_TrackInfoErrorTask implements Runnable {
	
	final Audioplayer_1603899587_44413f7eb9 outer;
	
	Audioplayer_1603899587_44413f7eb9_TrackInfoErrorTask(Audioplayer_1603899587_44413f7eb9 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
