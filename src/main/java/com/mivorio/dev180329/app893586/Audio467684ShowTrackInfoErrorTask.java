package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/** Called if there's a problem getting the track info. */
final class Audio467684ShowTrackInfoErrorTask implements Runnable {

    Audio467684ShowTrackInfoErrorTask(Audio467684 activity) {
        owner = activity;
    }

    final Audio467684 owner;
    @Override
    public final void run() {
        // Dialog 3 is removed on failure too, the same first step as the success paths.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
