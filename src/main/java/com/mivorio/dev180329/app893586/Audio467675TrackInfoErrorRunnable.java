package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467675TrackInfoErrorRunnable implements Runnable
{
    final Audio467697 owner;

    Audio467675TrackInfoErrorRunnable( final Audio467697 owner )
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        // Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText( owner, R.string.unable_to_get_track_info, 1 ).show();
    }
}
