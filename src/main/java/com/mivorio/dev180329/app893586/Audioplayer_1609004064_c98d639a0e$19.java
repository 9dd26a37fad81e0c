package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1609004064_c98d639a0e$19 implements Runnable {
    final com.mivorio.dev180329.app893586.Audio467709 this$0;

    Audioplayer_1609004064_c98d639a0e$19(final Audio467709 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
