package com.mivorio.dev180329.app893586;

final class Audioplayer_1628319748_8851dd1022$17 implements TrackInfoCallback {
    final Audioplayer_1628319748_8851dd1022 this$0;
    final AudioItem item;

    Audioplayer_1628319748_8851dd1022$17(Audioplayer_1628319748_8851dd1022 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Success path. Dialog 3 is removed before dialog 2 is shown. Title and description always
     * come from the item, not from trackInfo.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingTrackItem = null;
        // track info
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // show track info
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
