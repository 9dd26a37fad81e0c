/*
 * Holds the owner and the AudioItem a lookup was started for, so onTrackInfo can merge the result
 * with that item. Artist, album and year come from the result, while title and description always
 * come from the item.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fills the track info fields from a lookup result and then shows dialog 2.
 */
final class Audio467676TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio467676 audio;
    final AudioItem item;

    Audio467676TrackInfoLoadedCallback(Audio467676 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the task cleared before the fields change.
        audio.removeDialog(3);
        // infoTask and pendingItem are nulled on every result, whether info is null or not.
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 for each item shown.
        audio.trackInfoScrollY = 0;
        // Fields and scroll offset are set before the dialog is shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
