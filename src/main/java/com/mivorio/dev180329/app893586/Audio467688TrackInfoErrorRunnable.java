/*
 * Handles a failed lookup on an Audio467709 owner by closing dialog 3 and showing a long
 * unable_to_get_track_info toast; infoTask and pendingItem are left set.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final
class Audio467688TrackInfoErrorRunnable implements Runnable {
    final Audio467709 outer;

    Audio467688TrackInfoErrorRunnable(final Audio467709 audio) {
        super();

        outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so the toast is not left behind it.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
