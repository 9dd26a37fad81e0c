/*
 * Dismisses the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467704ErrorToast implements Runnable {
	final Audio467704 owner;
	
	Audio467704ErrorToast(Audio467704 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
