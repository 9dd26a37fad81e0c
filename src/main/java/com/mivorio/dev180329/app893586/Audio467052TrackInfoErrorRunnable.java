/*
 * Ends a failed track info lookup on Audio467709 by closing dialog 3 and showing a long toast, and
 * no track fields are touched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467052TrackInfoErrorRunnable
    implements Runnable
{

    final Audio467709 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio467052TrackInfoErrorRunnable(Audio467709 activity)
    {
        this.activity = activity;
    }
}
