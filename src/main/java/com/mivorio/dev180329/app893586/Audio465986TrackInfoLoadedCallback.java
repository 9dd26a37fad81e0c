/*
 * Success path of a track-info lookup for one item. trackInfoTask and pendingTrackItem are
 * cleared, the fields are rebuilt from the item and the optional TrackInfo, and dialog 2 is shown.
 * Given a null TrackInfo it ends in the same state as Audio465986ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio465986TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio465986 activity;
    final AudioItem audioItem;

    Audio465986TrackInfoLoadedCallback(Audio465986 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clears earlier track info first, so fields from a previous item do not carry over.
        this.activity.removeDialog(3);
        // Cleared the same way in the fallback runnable, so either path leaves both fields null.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Blank on both branches, so this path never fills the Shoutcast field.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog sees the flag.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
