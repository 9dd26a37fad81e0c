/*
 * Ends a failed track info lookup for Audio467458 with a long toast. The track info fields,
 * trackInfoTask and gettingTrackInfo are left as they were.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467458TrackInfoErrorRunnable
implements Runnable {
    final Audio467458 outer;

    Audio467458TrackInfoErrorRunnable(Audio467458 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
