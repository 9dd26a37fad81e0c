package com.mivorio.dev180329.app893586;

/**
 * Fallback that shows only what the item itself holds. Every looked-up field is blanked so that
 * earlier values do not carry over.
 */
final class Audioplayer_1628319748_8851dd1022$18 implements Runnable {
    final Audioplayer_1628319748_8851dd1022 this$0;
    final AudioItem item;

    Audioplayer_1628319748_8851dd1022$18(Audioplayer_1628319748_8851dd1022 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;

        // show track info
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
