/*
 * Failure path of a track info lookup on Audio467697: once dialog 3 is gone the user sees the
 * unable_to_get_track_info text, and infoTask, pendingItem and the info fields are left unchanged.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1607097599_7d4fdbd6a1_TrackInfoErrorRunnable implements Runnable {
    final Audio467697 activity;

    Audioplayer_1607097599_7d4fdbd6a1_TrackInfoErrorRunnable(final Audio467697 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
