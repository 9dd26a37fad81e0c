/*
 * Reports a failed track-info lookup on Audio514026: dialog 3 is removed first, then a long toast
 * says the track info is unavailable.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio514026TrackInfoErrorRunnable implements Runnable {
    final Audio514026 activity;
    
    Audio514026TrackInfoErrorRunnable(Audio514026 activity) {
        super();
        this.activity= activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }    
}
