/*
 * When a track info lookup fails, run closes dialog 3 on the Audio467697 owner and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467697TrackInfoErrorTask implements Runnable
{
    final Audio467697 owner;
    
    Audio467697TrackInfoErrorTask(final Audio467697 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
