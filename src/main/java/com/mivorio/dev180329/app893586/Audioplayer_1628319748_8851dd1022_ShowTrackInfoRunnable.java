/*
 * When run, it closes dialog 3, clears metadataTask and pendingTrackItem, and takes the title and
 * description from the item, blanking artist, album, year and shoutcast. It then resets the scroll
 * to 0, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Fallback that shows only what the item itself holds. Every looked-up field is blanked so that
 * earlier values do not carry over.
 */
final class Audioplayer_1628319748_8851dd1022_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1628319748_8851dd1022 activity;
    final AudioItem item;

    Audioplayer_1628319748_8851dd1022_ShowTrackInfoRunnable(Audioplayer_1628319748_8851dd1022 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The lookup references are cleared before any field is written.
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

        // show track info
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
