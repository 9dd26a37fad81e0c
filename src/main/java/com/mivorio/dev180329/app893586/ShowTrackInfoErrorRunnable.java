package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio465997 this$0;

    ShowTrackInfoErrorRunnable(Audio465997 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
