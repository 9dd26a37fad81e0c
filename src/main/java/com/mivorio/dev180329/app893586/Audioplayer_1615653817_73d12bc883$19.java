package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1615653817_73d12bc883$19 implements Runnable
{
    final /* synthetic */ Audioplayer_1615653817_73d12bc883 this$0;

    Audioplayer_1615653817_73d12bc883$19(final Audioplayer_1615653817_73d12bc883 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The dialog with ID 3 is removed before the message
        // appears.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
