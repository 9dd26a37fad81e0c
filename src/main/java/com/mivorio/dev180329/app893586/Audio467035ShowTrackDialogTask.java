/*
 * Opens the track-info dialog on an Audio467035 screen without looked-up tags, rewriting the
 * screen's shared track fields from the AudioItem so dialog 2 shows this item.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows dialog 2 from the item alone. Artist, album, year and shoutcast are blanked.
 */
final class Audio467035ShowTrackDialogTask implements Runnable {
    final Audio467035 activity;
    final AudioItem item;

    Audio467035ShowTrackDialogTask(Audio467035 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then the item's title and description are copied in.
        this.activity.removeDialog(3);
        // Nulling infoTask and pendingItem marks that no lookup is outstanding.
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The dialog for the new item starts at the top, and showingTrackInfo is true before
        // showDialog(2).
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
