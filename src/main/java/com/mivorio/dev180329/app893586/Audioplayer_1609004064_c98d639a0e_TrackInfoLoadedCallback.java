/*
 * Success handler for a track info lookup on Audio467709: onTrackInfo writes the item's title and
 * description and the fetched artist, album and year into the track fields, then opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1609004064_c98d639a0e_TrackInfoLoadedCallback implements TrackInfoCallback {
    final com.mivorio.dev180329.app893586.Audio467709 outer;
    final com.mivorio.dev180329.app893586.AudioItem item;

    Audioplayer_1609004064_c98d639a0e_TrackInfoLoadedCallback(final Audio467709 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup cleared before the info dialog is filled and
        // shown.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else {
            // A null trackInfo empties album, artist and year so values from an earlier track are
            // replaced. The order of the assignments within this branch does not matter.
            outer.trackAlbum = "";
            outer.trackArtist = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The fields and the scroll position are set before the dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
