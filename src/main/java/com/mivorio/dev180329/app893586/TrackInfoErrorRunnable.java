/*
 * Closes dialog 3 of its Audio466010 owner and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio466010 owner;

    TrackInfoErrorRunnable(Audio466010 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
