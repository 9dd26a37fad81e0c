/*
 * Failure path of the lookup. Unlike the fallback and the loaded callback, it leaves metadataTask,
 * pendingItem and the track-info fields unchanged.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info.
 */
final class Audio467014TrackInfoErrorRunnable implements Runnable {
    final Audio467014 activity;

    Audio467014TrackInfoErrorRunnable(Audio467014 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
