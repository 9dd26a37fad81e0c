/*
 * Removes dialog 3 from the player and shows unable_to_get_track_info as a long toast, with the
 * player as the context. infoTask and pendingItem are left as they were.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/** Tells the user that the track info could not be retrieved. */
final class TrackInfoFailureHandler implements Runnable
{
    final Audio467709 player;

    TrackInfoFailureHandler(Audio467709 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Playback is not started on this path.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
