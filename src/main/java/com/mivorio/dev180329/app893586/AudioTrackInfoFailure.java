/*
 * Closes dialog 3 on the owner and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class AudioTrackInfoFailure implements Runnable {

	final Audio467457 owner;
	
	AudioTrackInfoFailure(Audio467457 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
