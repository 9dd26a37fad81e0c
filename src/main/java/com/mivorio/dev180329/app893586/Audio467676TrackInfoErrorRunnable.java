/*
 * On a failed lookup, Audio467676 loses dialog 3 and shows a long toast. infoTask, pendingItem and
 * the track info fields are not changed here.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audio467676TrackInfoErrorRunnable implements Runnable {
    final Audio467676 audio;

    Audio467676TrackInfoErrorRunnable(Audio467676 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
