/*
 * Fills Audio514026's track info fields from a lookup result for one AudioItem and shows dialog 2.
 * It first ends the lookup by removing dialog 3 and clearing taskGetTrackInfo and
 * gettingTrackInfo. It then takes title and description from the item and artist, album and year
 * from the TrackInfo, blanking them when it is null, and sets the scroll back to 0.
 */
package com.mivorio.dev180329.app893586;

final class Audio514026TrackInfoLoadedCallback  implements TrackInfoCallback {
    final Audio514026 activity;
    final AudioItem item;
    
    Audio514026TrackInfoLoadedCallback(Audio514026 activity, AudioItem item) {
        super();
        this.activity= activity;
        this.item= item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.taskGetTrackInfo = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // This is set before showDialog so the dialog sees the new state when it is built.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
