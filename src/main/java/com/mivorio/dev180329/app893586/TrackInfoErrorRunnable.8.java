/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved, using the audioplayer as context.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1617179902_ff4aaf33cd audioplayer;

    TrackInfoErrorRunnable(Audioplayer_1617179902_ff4aaf33cd audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
