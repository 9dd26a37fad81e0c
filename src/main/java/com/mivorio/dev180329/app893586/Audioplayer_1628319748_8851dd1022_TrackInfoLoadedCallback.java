/*
 * Finishes a track info lookup for one item. It clears metadataTask and pendingTrackItem, and
 * writes artist, album and year from trackInfo or blanks them when it is null. It then blanks the
 * shoutcast field, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1628319748_8851dd1022_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1628319748_8851dd1022 activity;
    final AudioItem item;

    Audioplayer_1628319748_8851dd1022_TrackInfoLoadedCallback(Audioplayer_1628319748_8851dd1022 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Success path. Dialog 3 is removed before dialog 2 is shown. Title and description always
     * come from the item, not from trackInfo.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // Both lookup references are cleared before any field is written, so neither is still set
        // when dialog 2 opens.
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        // track info
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // show track info
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
