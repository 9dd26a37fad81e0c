/*
 * Fallback step for the info dialog on Audio467709. run closes dialog 3, clears infoTask and
 * pendingItem, puts the item's title and description into trackTitle and trackDescription, blanks
 * artist, album, year and Shoutcast, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1609004064_c98d639a0e_ShowTrackInfoRunnable implements Runnable {
    final com.mivorio.dev180329.app893586.Audio467709 outer;
    final com.mivorio.dev180329.app893586.AudioItem item;

    Audioplayer_1609004064_c98d639a0e_ShowTrackInfoRunnable(final Audio467709 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
