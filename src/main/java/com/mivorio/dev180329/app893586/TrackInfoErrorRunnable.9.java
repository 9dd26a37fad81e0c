/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched; it
 * changes no fields on the owner.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1617179986_6ce01c2a39 owner;

    TrackInfoErrorRunnable(Audioplayer_1617179986_6ce01c2a39 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
