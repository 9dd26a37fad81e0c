package com.mivorio.dev180329.app893586;

/**
 * Closes dialog 3 and opens dialog 2 with the fetched details. A null trackInfo leaves artist,
 * album and year empty rather than null. Title and description always come from the audio item.
 */
final class Audioplayer_1607097599_7d4fdbd6a1$17 implements TrackInfoCallback {
    final Audioplayer_1607097599_7d4fdbd6a1 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1607097599_7d4fdbd6a1$17(final Audioplayer_1607097599_7d4fdbd6a1 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1607097599_7d4fdbd6a1.hideTrackInfoLoading(this.this$0);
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
        Audioplayer_1607097599_7d4fdbd6a1.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        // The reset here runs after the fields are set, whereas the fallback in $18 resets before
        // setting them.
        Audioplayer_1607097599_7d4fdbd6a1.resetTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
