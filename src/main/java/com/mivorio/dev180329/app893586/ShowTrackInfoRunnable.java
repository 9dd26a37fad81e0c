/*
 * Shows track info built only from the item's own title and description: it dismisses dialog 3,
 * clears the pending metadata request, blanks the fields the item cannot supply, resets scrolling
 * and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio465997 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio465997 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
