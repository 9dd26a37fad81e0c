/*
 * Applies a finished track-info lookup for one AudioItem to Audio467709. It ends the lookup by
 * removing dialog 3 and clearing infoTask and pendingItem. It then fills the track fields from the
 * item and the TrackInfo, resets the shoutcast text and scroll position, and finally shows dialog
 * 2.
 */
package com.mivorio.dev180329.app893586;

final class Audio467709TrackInfoLoadedCallback
        implements TrackInfoCallback {
    final Audio467709 activity;
    final AudioItem item;

    Audio467709TrackInfoLoadedCallback(Audio467709 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track never
        // reach the dialog. Title and description always come from the item.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The scroll starts at 0 for every track, so a new track never opens at the offset left by
        // the previous one.
        activity.trackInfoScrollY = 0;
        // The ready flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
