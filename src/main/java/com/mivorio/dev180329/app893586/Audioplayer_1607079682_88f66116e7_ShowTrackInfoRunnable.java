/*
 * Fallback for the track info dialog. run closes dialog 3, clears infoTask and pendingTrackItem,
 * copies only the item's title and description, blanks artist, album, year and Shoutcast, resets
 * the scroll and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with only the audio item's own info.
 */
final class Audioplayer_1607079682_88f66116e7_ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1607079682_88f66116e7 owner;
    final AudioItem item;

    /**
     * Constructor.
     * @param owner The GUI instance.
     */
    Audioplayer_1607079682_88f66116e7_ShowTrackInfoRunnable(Audioplayer_1607079682_88f66116e7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Clearing infoTask and pendingTrackItem ends the pending lookup, the same two fields the
        // loaded callback clears.
        owner.infoTask = null;
        owner.pendingTrackItem = null;

        // Show something even though we don't have all the TrackInfo.
        owner.trackInfoTitle = item.title;
        // Empty strings, not null, so the dialog shows only the item's title and description.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Reset to 0 so the dialog opens at the top.
        owner.trackInfoScrollY = 0;

        // Set before showDialog(2), the same order as when the track info is available.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
