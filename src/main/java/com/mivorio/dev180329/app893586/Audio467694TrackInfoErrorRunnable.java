/*
 * Reacts to a failed lookup on an Audio467694 owner. trackInfoTask and trackInfoItem are left as
 * they were, since run only closes dialog 3 and shows a long toast.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467694TrackInfoErrorRunnable implements Runnable
{
    final Audio467694 activity;

    Audio467694TrackInfoErrorRunnable(Audio467694 outer)
    {
        this.activity = outer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of opening dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
