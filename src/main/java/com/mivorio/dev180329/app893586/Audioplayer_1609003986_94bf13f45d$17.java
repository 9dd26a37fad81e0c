package com.mivorio.dev180329.app893586;

/** Fills the player's track details from the received track info and shows them. */
final class TrackInfoHandler implements TrackInfoCallback
{
    final Audioplayer_1609003986_94bf13f45d player;
    final AudioItem item;

    TrackInfoHandler(Audioplayer_1609003986_94bf13f45d player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        player.removeDialog(3);
        player.showNotification();
        player.trackTitle = item.title;
        // Missing info clears these fields so values from the previous track are not kept.
        if (info != null)
        {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackGenre = info.genre;
        }
        else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackLocation = item.location;
        // Metadata is set and isInitialized raised before startPlaying is called.
        player.setMetaData();
        player.isInitialized = true;
        player.startPlaying();
        player.showDialog(2);
    }
}
