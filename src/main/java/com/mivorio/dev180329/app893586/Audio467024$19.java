package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467024$19 implements Runnable
{
    final Audio467024 val$this;

    Audio467024$19(Audio467024 activity) {
        super();
        this.val$this = activity;
    }

    @Override // java.lang.Runnable
    public final void run()
    {
        this.val$this.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay up behind the
        // toast.
        Toast.makeText(this.val$this, R.string.unable_to_get_track_info, 1).show();
    }
}
