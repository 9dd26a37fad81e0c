/*
 * Failure task for the track-info lookup: run() removes dialog 3 and shows
 * unable_to_get_track_info in a long toast. It changes no field of the player and opens no dialog.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1635691358_44c9b47cfa_TrackInfoFailureTask
implements Runnable {
    final Audioplayer_1635691358_44c9b47cfa owner;
    Audioplayer_1635691358_44c9b47cfa_TrackInfoFailureTask(Audioplayer_1635691358_44c9b47cfa owner){
        this.owner = owner;
    }

    @Override
    public final void run(){
        this.owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
