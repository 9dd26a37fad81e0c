/*
 * Success path of a track info lookup on Audio467697. onTrackInfo clears infoTask and pendingItem,
 * writes the info fields and resets infoScrollY, then sets showingTrackInfo and calls
 * showDialog(2), so the dialog opens after all values are in place.
 */
package com.mivorio.dev180329.app893586;

/**
 * Closes dialog 3 and opens dialog 2 with the fetched details. A null trackInfo leaves artist,
 * album and year empty rather than null. Title and description always come from the audio item.
 */
final class Audioplayer_1607097599_7d4fdbd6a1_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio467697 activity;
    final AudioItem audioItem;

    Audioplayer_1607097599_7d4fdbd6a1_TrackInfoLoadedCallback(final Audio467697 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // infoShoutcast is set to empty on both branches, and nothing in TrackInfo feeds it here.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.audioItem.description;
        // Scroll starts at 0 so the new details open at the top.
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
