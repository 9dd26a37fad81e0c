/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467677TrackInfoErrorRunnable
        implements Runnable {

    final Audioplayer_1635691358_44c9b47cfa outer;

    Audio467677TrackInfoErrorRunnable(
            Audioplayer_1635691358_44c9b47cfa audio) {
        outer = audio;
    }


    @Override
    public final void run() {
        // Closes dialog 3 without opening dialog 2. The track info fields are left unchanged.
        outer.removeDialog(3);
        // trackInfoTask and gettingTrackItem are not reset on this path, unlike the loaded
        // callback.
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
