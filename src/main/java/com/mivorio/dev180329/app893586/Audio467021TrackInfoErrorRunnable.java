/*
 * Reports a failed track info lookup on Audioplayer_1635691358_44c9b47cfa by closing dialog 3 and
 * showing a long toast.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467021TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1635691358_44c9b47cfa owner;

    Audio467021TrackInfoErrorRunnable(Audioplayer_1635691358_44c9b47cfa owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Sets no track info fields and shows no dialog 2, only a long toast.
        owner.removeDialog(3);
        // run must execute on a Looper thread such as the main thread, because Toast.makeText
        // requires one.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
