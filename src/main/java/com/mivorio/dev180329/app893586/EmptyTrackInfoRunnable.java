/*
 * Resets the owner's track-info fields from the item alone, leaving the remaining text empty, then
 * closes one numbered dialog and opens another.
 */
package com.mivorio.dev180329.app893586;

final class EmptyTrackInfoRunnable
        implements Runnable {
    final Audioplayer_1602258284_5f27240963 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audioplayer_1602258284_5f27240963 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    /**
     * Same result as a null TrackInfo.
     */
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        // Only title and description come from the item; the other fields become empty strings,
        // not null.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
