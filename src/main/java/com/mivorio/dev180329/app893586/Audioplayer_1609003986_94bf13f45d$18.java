package com.mivorio.dev180329.app893586;

/** Shows the item's details without any track info. */
final class NoTrackInfoHandler implements Runnable
{
    final Audioplayer_1609003986_94bf13f45d player;
    final AudioItem item;

    NoTrackInfoHandler(Audioplayer_1609003986_94bf13f45d player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.showNotification();
        // Here playback starts before the title and metadata are set, the reverse of
        // TrackInfoHandler.
        player.startPlaying();
        player.trackTitle = item.title;
        // Without track info these fields are cleared rather than left from the previous track.
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackLocation = item.location;
        player.setMetaData();
        player.isInitialized = true;
        player.showDialog(2);
    }
}
