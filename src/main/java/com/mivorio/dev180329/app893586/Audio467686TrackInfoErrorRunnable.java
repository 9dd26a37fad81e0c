package com.mivorio.dev180329.app893586;

import android.widget.Toast;

 final class Audio467686TrackInfoErrorRunnable implements Runnable {
	// Fields
	/* synthetic */ final Audio467686 activity;

	Audio467686TrackInfoErrorRunnable(final Audio467686 audio467686) {
		activity = audio467686;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
