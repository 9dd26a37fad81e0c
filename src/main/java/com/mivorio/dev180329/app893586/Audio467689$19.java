package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467689$19
    implements Runnable
{

    Audio467689$19(Audio467689 audio467689)
    {
        this$0 = audio467689;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio467689 this$0;
}
