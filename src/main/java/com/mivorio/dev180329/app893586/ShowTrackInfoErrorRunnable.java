/*
 * Dismisses dialog 3 on the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio465997 activity;

    ShowTrackInfoErrorRunnable(Audio465997 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
