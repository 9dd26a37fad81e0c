/*
 * Fallback step for the info dialog on Audio467697. run closes dialog 3, clears infoTask and
 * pendingItem, copies the item's title and description into infoTitle and infoDescription, blanks
 * the other info fields, resets infoScrollY and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fallback used when no details are available. It shows dialog 2 with only the item's title and
 * description and blanks the other fields.
 */
final class Audioplayer_1607097599_7d4fdbd6a1_ShowTrackInfoRunnable implements Runnable {
    final Audio467697 activity;
    final AudioItem audioItem;

    Audioplayer_1607097599_7d4fdbd6a1_ShowTrackInfoRunnable(final Audio467697 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.audioItem.description;
        this.activity.infoScrollY = 0;
        // Set before showDialog(2), the same order the loaded callback uses.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
