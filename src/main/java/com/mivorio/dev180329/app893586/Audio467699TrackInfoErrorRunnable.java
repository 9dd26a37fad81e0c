/*
 * After a failed lookup, run closes dialog 3 and shows a long unable_to_get_track_info toast;
 * trackInfoTask and gettingTrackItem keep their values.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467699TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1635691358_44c9b47cfa owner;

    Audio467699TrackInfoErrorRunnable(Audioplayer_1635691358_44c9b47cfa activity) {
        this.owner = activity;
    }

    @Override
	public final void run() {
        // Dialog 3 is removed, and a long toast is shown instead of the track info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
