/*
 * Handles a failed track info lookup on Audio467020 by removing dialog 3 and showing a long toast.
 * No track info field changes and dialog 2 is not opened.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467020TrackInfoErrorRunnable implements Runnable {
    final Audio467020 outer;

    Audio467020TrackInfoErrorRunnable(Audio467020 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
