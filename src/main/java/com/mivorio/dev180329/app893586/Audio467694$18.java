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
        // Fills the same fields as the track-data callback, but with no track data.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoYear = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
