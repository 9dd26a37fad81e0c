package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649309_073b2c7f98$18
        implements Runnable
{
    final Audioplayer_1635691395_c596a3664b this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Fills the track info only from the AudioItem, with artist, album, year and shoutcast
        // blank.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1632649309_073b2c7f98$18(Audioplayer_1635691395_c596a3664b audioplayer_1632649309_073b2c7f, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer_1632649309_073b2c7f;
        val$a = audioitem;
    }
}
