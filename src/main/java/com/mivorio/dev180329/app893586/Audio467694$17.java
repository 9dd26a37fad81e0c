package com.mivorio.dev180329.app893586;

// Expand track info
final class Audio467694$17 implements TrackInfoCallback
{
    final Audio467694 this$0;
    final AudioItem item;

    Audio467694$17(Audio467694 outer, AudioItem item)
    {
        this.this$0 = outer;
        this.item = item;
    }

    @Override
    public final void onTrackDataLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio467694.access$5300(this$0);
        this$0.itemTitle = item.title;
        // A null trackInfo leaves the fields as empty strings rather than null. Genre is always
        // cleared. infoReady is set before access$5500 runs and dialog 2 is shown.
        if (trackInfo != null) {
            this$0.trackName = trackInfo.name;
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
        } else {
            this$0.trackName = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        this$0.trackGenre = "";
        this$0.itemUrl = item.url;
        Audio467694.access$5100(this$0);
        this$0.infoReady = true;
        Audio467694.access$5500(this$0);
        this$0.showDialog(2);
    }
}
