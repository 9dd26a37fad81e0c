package com.mivorio.dev180329.app893586;

/**
 * Closes dialog 3 and opens dialog 2 with the fetched details. A null trackInfo leaves artist,
 * album and year empty rather than null. Title and description always come from the audio item.
 */
final class Audioplayer_1607097599_7d4fdbd6a1$17 implements TrackInfoCallback {
    final Audio467697 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1607097599_7d4fdbd6a1$17(final Audio467697 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
