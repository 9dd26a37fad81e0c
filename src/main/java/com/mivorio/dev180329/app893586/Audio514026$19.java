package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio514026$19 implements Runnable {
    final Audio514026 this$0;
    
    Audio514026$19(Audio514026 audio514026) {
        super();
        this.this$0= audio514026;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }    
}
