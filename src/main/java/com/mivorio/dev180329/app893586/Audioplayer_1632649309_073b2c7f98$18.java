package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649309_073b2c7f98$18
        implements Runnable
{
    final Audioplayer_1632649309_073b2c7f98 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Fills the track info only from the AudioItem, with artist, album, year and shoutcast
        // blank. Here access$5500 runs before the fields are set.
        this$0.removeDialog(3);
        Audioplayer_1632649309_073b2c7f98.access$5300(this$0);
        Audioplayer_1632649309_073b2c7f98.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audioplayer_1632649309_073b2c7f98.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1632649309_073b2c7f98$18(Audioplayer_1632649309_073b2c7f98 audioplayer_1632649309_073b2c7f, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer_1632649309_073b2c7f;
        val$a = audioitem;
    }
}
