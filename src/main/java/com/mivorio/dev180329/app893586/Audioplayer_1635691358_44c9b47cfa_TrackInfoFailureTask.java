/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast;
 * no track fields or pending lookup state are touched.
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
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
