package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467694$19 implements Runnable
{
    final Audio467694 this$0;

    Audio467694$19(Audio467694 outer)
    {
        this.this$0 = outer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of opening dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
