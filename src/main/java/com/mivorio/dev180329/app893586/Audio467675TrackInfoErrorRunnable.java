/*
 * Reports a failed track info lookup on Audio467697. No info field, infoTask or pendingItem is
 * changed.
 */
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
        // run must execute on a Looper thread such as the main thread, because Toast.makeText
        // requires one.
        owner.removeDialog( 3 );
        // Closes dialog 3 and shows a toast.
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
