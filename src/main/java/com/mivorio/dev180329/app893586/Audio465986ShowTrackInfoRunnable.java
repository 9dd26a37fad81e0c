/*
 * Fallback that opens dialog 2 in place of dialog 3 using only the item's title and description,
 * clearing trackInfoTask and pendingTrackItem. Its field values match what
 * Audio465986TrackInfoLoadedCallback sets for a null TrackInfo, so both ways of ending the lookup
 * leave the same state.
 */
package com.mivorio.dev180329.app893586;

final class Audio465986ShowTrackInfoRunnable implements Runnable {
    final Audio465986 activity;
    final AudioItem audioItem;

    Audio465986ShowTrackInfoRunnable(Audio465986 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and description, and all other fields
        // empty.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // Reset so a scroll offset left from an earlier item is not reused.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
