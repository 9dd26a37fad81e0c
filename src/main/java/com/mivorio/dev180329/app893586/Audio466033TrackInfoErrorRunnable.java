/*
 * Failure path of the lookup. Unlike the other two paths, it leaves trackInfoTask,
 * gettingTrackInfoItem and the track-info fields unchanged and opens no dialog 2.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio466033TrackInfoErrorRunnable implements Runnable {

	final Audio466033 audio;

	Audio466033TrackInfoErrorRunnable(final Audio466033 audio) {
		this.audio = audio;
	}

    //--------------------------------------------------------------------------
    @Override
	public final void run() {
		// Close the status dialog
		audio.removeDialog(3);

		// A long toast, shown after the status dialog is removed.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
