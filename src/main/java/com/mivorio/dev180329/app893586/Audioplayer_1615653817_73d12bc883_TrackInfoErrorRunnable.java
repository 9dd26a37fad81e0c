/*
 * Reports a failed track info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string. No track info field or pending reference is touched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1615653817_73d12bc883_TrackInfoErrorRunnable implements Runnable
{
    final /* synthetic */ Audioplayer_1615653817_73d12bc883 activity;

    Audioplayer_1615653817_73d12bc883_TrackInfoErrorRunnable(final Audioplayer_1615653817_73d12bc883 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The dialog with ID 3 is removed before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
