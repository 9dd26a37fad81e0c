/*
 * Success path of a track-info lookup for one item. metadataTask and pendingItem are cleared, and
 * the fields are rebuilt from the item and the optional TrackInfo before dialog 2 is shown. With a
 * null TrackInfo it leaves the same state as Audio467014ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

/**
 * Replaces dialog 3 with track info dialog 2. A null info leaves artist, album and year blank.
 */
final class Audio467014TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio467014 activity;
    final AudioItem item;

    Audio467014TrackInfoLoadedCallback(Audio467014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Blank on both branches, so this path never fills the Shoutcast field.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset after the fields are set, before the dialog is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Called last, since showDialog runs the activity's dialog callbacks before returning.
        activity.showDialog(2);
    }
}
