/*
 * Callback for the track-info lookup of one item on the player. It removes dialog 3, clears
 * infoTask and pendingItem so the lookup no longer counts as pending, and opens dialog 2. Title
 * and description always come from the item; artist, album and year come from the info when there
 * is one.
 */
package com.mivorio.dev180329.app893586;

/** Fills the player's track details from the received track info and shows them. */
final class TrackInfoHandler implements TrackInfoCallback
{
    final Audio467709 player;
    final AudioItem item;

    TrackInfoHandler(Audio467709 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        player.removeDialog(3);
        player.infoTask = null;
        player.pendingItem = null;
        player.trackTitle = item.title;
        // Missing info clears these fields so values from the previous track are not kept.
        if (info != null)
        {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackYear = info.year;
        }
        else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        // Always blank on this path, whether or not info arrived.
        player.trackShoutcast = "";
        player.trackDescription = item.description;
        // The scroll position is reset and showingTrackInfo raised before dialog 2 is shown.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
