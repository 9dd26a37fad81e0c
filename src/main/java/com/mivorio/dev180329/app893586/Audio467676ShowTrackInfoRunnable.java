/*
 * Replaces dialog 3 with dialog 2 on Audio467676. Before that, it clears infoTask and pendingItem
 * and writes every track info field from one AudioItem.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows track info using only the item's title and description. All other fields are blanked.
 */
final class Audio467676ShowTrackInfoRunnable implements Runnable {
    final Audio467676 audio;
    final AudioItem item;

    Audio467676ShowTrackInfoRunnable(Audio467676 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // Empty strings rather than null, so earlier artist, album, year and shoutcast values
        // never remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
