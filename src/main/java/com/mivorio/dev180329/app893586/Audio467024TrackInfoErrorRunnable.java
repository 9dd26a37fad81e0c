/*
 * On a failed track info lookup for Audio467024, closes dialog 3 and shows a long toast. The track
 * info fields and dialog 2 are left untouched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467024TrackInfoErrorRunnable implements Runnable
{
    final Audio467024 activity;

    Audio467024TrackInfoErrorRunnable(Audio467024 activity) {
        super();
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run()
    {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
