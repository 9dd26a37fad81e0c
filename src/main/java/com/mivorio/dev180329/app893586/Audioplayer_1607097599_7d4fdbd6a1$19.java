package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1607097599_7d4fdbd6a1$19 implements Runnable {
    final Audio467697 this$0;

    Audioplayer_1607097599_7d4fdbd6a1$19(final Audio467697 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
