/*
 * Takes a TrackInfo lookup result for one AudioItem and copies it, with the item's title and
 * description, into the Audio467020 track info fields before showing dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audio467020TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio467020 outer;
    final AudioItem item;

    Audio467020TrackInfoLoadedCallback(Audio467020 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year
        // instead of leaving earlier values.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // The activity's task and item references are cleared as soon as this result arrives,
        // before any shown field is written.
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is blank on this path, whatever info holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset only after every field is set.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
