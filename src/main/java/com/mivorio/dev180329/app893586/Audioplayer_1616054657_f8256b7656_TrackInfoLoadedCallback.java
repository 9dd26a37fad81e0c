/*
 * Success path of a track info lookup for one captured item. onTrackInfo closes dialog 3 and
 * clears trackInfoTask and gettingTrackInfo. It copies the title and description from the item,
 * and artist, album and year from the result, or blanks them when the result is null. It then
 * resets the scroll and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audioplayer_1616054657_f8256b7656_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1616054657_f8256b7656 activity;
    final AudioItem item;

    Audioplayer_1616054657_f8256b7656_TrackInfoLoadedCallback(Audioplayer_1616054657_f8256b7656 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called with the fetched track info, or null if there is none.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The lookup references are cleared before any field is written, so they are already null
        // when dialog 2 is requested.
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        // Without track info the artist, album and year are blanked, so values from an earlier
        // item are not shown.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Cleared whether or not track info was found.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll goes back to 0 so the new text is shown from its start.
        this.activity.trackInfoScrollY = 0;
        // All track info fields are set before showDialog(2) runs.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
