package com.mivorio.dev180329.app893586;

// Expand track info
final class Audio467694$18 implements Runnable
{
    final Audio467694 this$0;
    final AudioItem item;

    Audio467694$18(Audio467694 outer, AudioItem item)
    {
        this.this$0 = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-data callback, but with no track data. Here
        // access$5500 runs before infoReady is set.
        this$0.removeDialog(3);
        Audio467694.access$5300(this$0);
        Audio467694.access$5500(this$0);
        this$0.itemTitle = item.title;
        this$0.trackName = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.itemUrl = item.url;
        Audio467694.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
