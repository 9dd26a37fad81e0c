/*
 * Takes the TrackInfo lookup result for one AudioItem and fills the Audio467024 track info fields
 * from it and from the item, then shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audio467024TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio467024 activity;

    Audio467024TrackInfoLoadedCallback(Audio467024 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev180329.app893586.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this.activity.removeDialog(3);
        // Clearing first keeps values from a previous track out of the dialog.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // When info is present, artist, album and year are copied as they are, and a null info
        // gives empty strings instead. For example, a null result shows the item's title with
        // blank artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // There is no shoutcast text on this path, so it is always blank here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset and showingTrackInfo are set after every text field, just before
        // showDialog(2).
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
