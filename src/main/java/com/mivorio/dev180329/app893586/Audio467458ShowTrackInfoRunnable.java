/*
 * Opens dialog 2 on Audio467458 for one AudioItem without a lookup result. It first clears the
 * activity's task references and overwrites every track info field.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fills the same info fields as a null TrackInfo would, using the item's title and description
 * with empty tags, and still opens dialog 2
 */
final class Audio467458ShowTrackInfoRunnable
implements Runnable {
    final Audio467458 outer;
    final AudioItem item;

    Audio467458ShowTrackInfoRunnable(Audio467458 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // Both trackInfoTask and gettingTrackInfo are nulled before any field changes.
        this.outer.gettingTrackInfo = null;
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings rather than null, so values from an earlier track never remain.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
