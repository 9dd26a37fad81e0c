package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Failure path: the pending dialog 3 is dismissed, and a toast is shown instead of the info
 * dialog.
 */
final class Audioplayer_1628319748_8851dd1022$19 implements Runnable {
    final Audioplayer_1628319748_8851dd1022 this$0;

    Audioplayer_1628319748_8851dd1022$19(Audioplayer_1628319748_8851dd1022 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
