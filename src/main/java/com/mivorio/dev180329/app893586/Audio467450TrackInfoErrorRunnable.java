/*
 * Handles a failed track info lookup for Audio467450. run must execute on a Looper thread such as
 * the main thread, because Toast.makeText requires one.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467450TrackInfoErrorRunnable implements Runnable {
    final Audio467450 audio;

    Audio467450TrackInfoErrorRunnable(Audio467450 audio) {
        this.audio = audio;
    }

    /**
     * On failure, drops dialog 3 and shows a long toast, leaving all track fields unchanged.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
