/*
 * Shows Audio514026's track info for one AudioItem using only the item. It drops dialog 3 and
 * clears taskGetTrackInfo and gettingTrackInfo. It sets the title and description from the item,
 * blanks artist, album, year and shoutcast so nothing from an earlier track remains, and shows
 * dialog 2 from the top.
 */
package com.mivorio.dev180329.app893586;

final class Audio514026ShowTrackInfoRunnable implements Runnable {
    final Audio514026 activity;
    final AudioItem item;
    
    Audio514026ShowTrackInfoRunnable(Audio514026 activity, AudioItem item) {
        super();
        this.activity= activity;
        this.item= item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.taskGetTrackInfo = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // This is set before showDialog so the dialog sees the new state when it is built.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
