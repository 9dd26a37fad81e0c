package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1616224174_b4ab4cef86$19 implements Runnable {

	final Audioplayer_1635691395_c596a3664b this$0;

	Audioplayer_1616224174_b4ab4cef86$19(Audioplayer_1635691395_c596a3664b this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
