/*
 * Completes a track lookup for the AudioItem given at construction. It removes dialog 3, nulls the
 * owner's trackInfoTask and trackInfoItem, copies year, artist and album from the result when
 * present, and shows dialog 2. Title and description are always taken from the item.
 */
package com.mivorio.dev180329.app893586;

// Expand track info
final class Audio467694TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio467694 activity;
    final AudioItem item;

    Audio467694TrackInfoLoadedCallback(Audio467694 outer, AudioItem item)
    {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves the fields as empty strings rather than null. The stream
        // field is always cleared. showingTrackInfo is set before dialog 2 is shown.
        if (trackInfo != null) {
            activity.trackInfoYear = trackInfo.year;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
        } else {
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        // The description comes from the item even when trackInfo is present.
        activity.trackInfoDescription = item.description;
        // Each new item starts the dialog scrolled to 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
