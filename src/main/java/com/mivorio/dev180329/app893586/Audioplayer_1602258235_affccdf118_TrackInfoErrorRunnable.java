/*
 * Failure path of the track info lookup: run closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, leaving the owner's track info fields as they were.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1602258235_affccdf118_TrackInfoErrorRunnable
    implements Runnable
{

    Audioplayer_1602258235_affccdf118_TrackInfoErrorRunnable(Audioplayer_1635691358_44c9b47cfa activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        // Removes the same dialog as the success paths, but shows a toast instead of the track
        // info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1635691358_44c9b47cfa owner;
}
