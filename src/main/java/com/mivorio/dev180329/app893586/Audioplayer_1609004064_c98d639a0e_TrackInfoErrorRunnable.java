/*
 * Failure handler on Audio467709 for a track info lookup: run removes dialog 3 and shows a long
 * toast with unable_to_get_track_info, leaving infoTask and pendingItem as they are.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1609004064_c98d639a0e_TrackInfoErrorRunnable implements Runnable {
    final com.mivorio.dev180329.app893586.Audio467709 activity;

    Audioplayer_1609004064_c98d639a0e_TrackInfoErrorRunnable(final Audio467709 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
