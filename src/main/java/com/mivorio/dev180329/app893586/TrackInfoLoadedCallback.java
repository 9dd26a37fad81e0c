/*
 * Receives fetched TrackInfo, fills the activity's track info fields from it and shows dialog 2,
 * after dismissing dialog 3 and clearing the pending request. A null TrackInfo leaves artist,
 * album and year blank; the shoutcast field is blanked in every case, and title and description
 * come from the item.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio465997 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio465997 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
