/*
 * Runs when a track info lookup fails. Apart from closing dialog 3 and the long toast with
 * unable_to_get_track_info, it changes nothing, so metadataTask, pendingTrackItem and the track
 * info fields keep their values.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Failure path: the pending dialog 3 is dismissed, and a toast is shown instead of the info
 * dialog.
 */
final class Audioplayer_1628319748_8851dd1022_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1628319748_8851dd1022 activity;

    Audioplayer_1628319748_8851dd1022_TrackInfoErrorRunnable(Audioplayer_1628319748_8851dd1022 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
