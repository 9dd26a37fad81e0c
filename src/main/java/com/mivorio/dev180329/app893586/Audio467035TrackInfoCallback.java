/*
 * Receives the outcome of a track-info lookup for one AudioItem on an Audio467035 screen and turns
 * it into dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fills the activity's track fields from a looked-up TrackInfo, then shows dialog 2.
 */
final class Audio467035TrackInfoCallback implements TrackInfoCallback {
    final Audio467035 activity;
    final AudioItem item;

    Audio467035TrackInfoCallback(Audio467035 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Nulling infoTask and pendingItem records that the lookup has finished.
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so no earlier track's values remain;
        // title and description come from the item either way.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Shoutcast is always blank on this path.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The dialog is shown only after every field has been set.
        this.activity.showDialog(2);
    }
}
