/*
 * After a failed lookup, run closes dialog 3 on the Audio467689 owner and shows a long
 * unable_to_get_track_info toast; no fields are changed.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467689TrackInfoErrorRunnable
    implements Runnable
{

    Audio467689TrackInfoErrorRunnable(Audio467689 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio467689 activity;
}
