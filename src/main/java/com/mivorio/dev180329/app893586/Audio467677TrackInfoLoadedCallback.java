/*
 * Completes a track info lookup for the AudioItem captured at construction. It closes dialog 3,
 * clears trackInfoTask and gettingTrackItem, copies artist, album and year from the result and
 * opens dialog 2. Shoutcast is always emptied.
 */
package com.mivorio.dev180329.app893586;

final class Audio467677TrackInfoLoadedCallback
        implements TrackInfoCallback {

    final Audioplayer_1635691358_44c9b47cfa outer;

    final AudioItem item;

    Audio467677TrackInfoLoadedCallback(Audioplayer_1635691358_44c9b47cfa audio,
                   AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the lookup cleared before dialog 2 is opened with the new
        // values.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // Example: a null trackInfo sets artist, album and year to empty strings rather than
        // leaving them null or keeping an earlier item's values.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
            // Don't set description, use original item description
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // The description always comes from the item, even when track info was found.
        outer.trackInfoDescription = item.description;
        // The scroll offset starts at 0 for every item shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
