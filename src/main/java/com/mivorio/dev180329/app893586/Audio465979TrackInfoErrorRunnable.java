/*
 * Failure path of the lookup: dialog 3 is removed and a long toast reports the error, while
 * trackInfoTask, pendingItem and the track-info fields stay unchanged.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio465979TrackInfoErrorRunnable
implements Runnable {
    final Audioplayer_1635691395_c596a3664b audio;

    Audio465979TrackInfoErrorRunnable(Audioplayer_1635691395_c596a3664b activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
