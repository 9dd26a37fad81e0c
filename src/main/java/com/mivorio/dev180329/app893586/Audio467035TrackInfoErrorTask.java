/*
 * For Audio467035, a failed track info lookup closes dialog 3 and shows a long toast, and no other
 * activity state is changed here.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467035TrackInfoErrorTask implements Runnable {
    final Audio467035 activity;

    Audio467035TrackInfoErrorTask(Audio467035 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
