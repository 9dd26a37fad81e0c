package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio466020$19 implements Runnable {
	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast appears.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio466020 outer;

	Audio466020$19(Audio466020 audio_HLS) {
		super();
		outer = audio_HLS;
	}
}
