/*
 * Applies one TrackInfo lookup result to Audio467458 for the AudioItem given at construction and
 * opens dialog 2. With a null result it leaves the same state as Audio467458ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio467458TrackInfoLoadedCallback
implements TrackInfoCallback {
    final Audio467458 outer;
    final AudioItem item;

    Audio467458TrackInfoLoadedCallback(Audio467458 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, then the info fields are filled, and dialog 2 is shown last
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // The activity's trackInfoTask and gettingTrackInfo are released before any shown field is
        // written.
        this.outer.gettingTrackInfo = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year as empty strings rather
        // than null
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The stream section is always empty, whatever the track info holds
        this.outer.trackInfoShoutcast = "";
        // The description always comes from the item, never from trackInfo.
        this.outer.trackInfoDescription = this.item.description;
        // The scroll offset and showingTrackInfo are set just before the dialog opens.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
