/*
 * Displays dialog 2 for an AudioItem on an Audio467709 owner without fetched track data. It closes
 * dialog 3, nulls infoTask and pendingItem, copies the item's title and description into the track
 * fields and resets trackInfoScrollY before showing the dialog.
 */
package com.mivorio.dev180329.app893586;

final
class Audio467688ShowTrackInfoRunnable implements Runnable {
    final Audio467709 outer;

    final AudioItem item;

    Audio467688ShowTrackInfoRunnable(final Audio467709 audio, AudioItem item) {
        super();

        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        // No track info is available on this path, so the artist, album, year and shoutcast fields
        // are blanked.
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
