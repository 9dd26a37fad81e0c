/*
 * Failure path of the lookup. It leaves trackInfoTask, pendingTrackItem and the track-info fields
 * unchanged, so only the toast reports the outcome.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio465986TrackInfoErrorRunnable implements Runnable {
    final Audio465986 activity;

    Audio465986TrackInfoErrorRunnable(Audio465986 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of the info dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
