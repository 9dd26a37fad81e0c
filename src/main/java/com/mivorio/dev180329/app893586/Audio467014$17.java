package com.mivorio.dev180329.app893586;

/**
 * Replaces dialog 3 with track info dialog 2. A null info leaves artist, album and year blank.
 */
final class Audio467014$17 implements TrackInfoCallback {
    final Audio467014 activity;
    final AudioItem item;

    Audio467014$17(Audio467014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio467014.resetTrackInfoDialog(activity);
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

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields are populated before the dialog is prepared and shown.
        Audio467014.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio467014.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
