/*
 * Runs on the player to close dialog 3, drop the pending lookup (infoTask and pendingItem) and
 * open dialog 2, with the item's title and description as the only details.
 */
package com.mivorio.dev180329.app893586;

/** Shows the item's details without any track info. */
final class NoTrackInfoHandler implements Runnable
{
    final Audio467709 player;
    final AudioItem item;

    NoTrackInfoHandler(Audio467709 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.infoTask = null;
        player.pendingItem = null;
        player.trackTitle = item.title;
        // Without track info these fields are cleared rather than left from the previous track.
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackShoutcast = "";
        player.trackDescription = item.description;
        // The dialog starts at the top for the new item.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
