package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1609403967_2827afe05c$19 implements Runnable {
	final Audioplayer_1609403967_2827afe05c this$0;

	Audioplayer_1609403967_2827afe05c$19(Audioplayer_1609403967_2827afe05c paramAudioplayer_1609403967_2827afe05c) {
		super();
		this$0 = paramAudioplayer_1609403967_2827afe05c;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
