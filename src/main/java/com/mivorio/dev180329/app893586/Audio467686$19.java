package com.mivorio.dev180329.app893586;

import android.widget.Toast;

 final class Audio467686$19 implements Runnable {
	// Fields
	/* synthetic */ final Audio467686 this$0;

	Audio467686$19(final Audio467686 audio467686) {
		this$0 = audio467686;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
