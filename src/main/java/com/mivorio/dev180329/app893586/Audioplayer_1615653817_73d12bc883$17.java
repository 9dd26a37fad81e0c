package com.mivorio.dev180329.app893586;

final class Audioplayer_1615653817_73d12bc883$17 implements TrackInfoCallback
{
    final /* synthetic */ Audioplayer_1615653817_73d12bc883 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1615653817_73d12bc883$17(final Audioplayer_1615653817_73d12bc883 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // The finished lookup is cleared first.
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
