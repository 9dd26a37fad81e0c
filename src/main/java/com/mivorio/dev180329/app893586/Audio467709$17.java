package com.mivorio.dev180329.app893586;

final class Audio467709$17
        implements TrackInfoCallback {
    final Audio467709 this$0;
    final AudioItem item;

    Audio467709$17(Audio467709 audio467709, AudioItem audioItem) {
        this$0 = audio467709;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track never
        // reach the dialog. Title and description always come from the item.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // The ready flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
