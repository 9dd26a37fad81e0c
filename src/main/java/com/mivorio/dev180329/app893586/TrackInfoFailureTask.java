/*
 * Runnable that ends a failed track-info lookup on Audio467056 by removing dialog 3 and showing a
 * long toast saying the track info could not be fetched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio467056 audio;

    TrackInfoFailureTask(Audio467056 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
