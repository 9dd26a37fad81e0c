package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467691$19
		implements Runnable {
	final Audioplayer_1635691395_c596a3664b this$0;

	Audio467691$19(Audioplayer_1635691395_c596a3664b paramAudio467691) {
		this$0 = paramAudio467691;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
