/*
 * Failure path: removes dialog 3 and shows a long unable_to_get_track_info toast, leaving
 * metadataTask, pendingItem and the track-info fields untouched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio465978TrackInfoErrorRunnable
implements Runnable {
    final Audio465978 audio;

    Audio465978TrackInfoErrorRunnable(Audio465978 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
