/*
 * Failure runnable for a track info lookup on an Audioplayer_1635691395_c596a3664b activity. It
 * shows a long toast with unable_to_get_track_info and leaves trackInfoTask, pendingItem and the
 * track info fields untouched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1632649309_073b2c7f98_TrackInfoErrorRunnable
        implements Runnable
{
    final Audioplayer_1635691395_c596a3664b activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up over the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1632649309_073b2c7f98_TrackInfoErrorRunnable(Audioplayer_1635691395_c596a3664b activity)
    {
        super();
        this.activity = activity;
    }
}
