/*
 * Clears the activity's pending fetch state and fills its track-info fields from the item and the
 * fetched TrackInfo, then replaces dialog 3 with dialog 2. Title and description always come from
 * the item, and the scroll position is reset to 0.
 */
package com.mivorio.dev180329.app893586;

/** Shows the track info dialog once the track info has been retrieved. */
final class Audio467684TrackInfoListener implements TrackInfoCallback {

    Audio467684TrackInfoListener(Audio467684 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    final Audio467684 owner;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year, giving the same fields the item-only
        // reset produces.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
