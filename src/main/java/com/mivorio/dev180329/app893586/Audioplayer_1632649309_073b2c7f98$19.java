package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1632649309_073b2c7f98$19
        implements Runnable
{
    final Audioplayer_1635691395_c596a3664b this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay up
        // over the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1632649309_073b2c7f98$19(Audioplayer_1635691395_c596a3664b audioplayer_1632649309_073b2c7f)
    {
        super();
        this$0 = audioplayer_1632649309_073b2c7f;
    }
}
