/*
 * Opens dialog 2 on an Audio467034 screen from an AudioItem alone. It first removes dialog 3 and
 * drops any pending lookup, so the shared trackInfo fields hold only this item's title and
 * description.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the item's title and description with every other field blank. No track lookup is
 * involved.
 */
final class Audio467034ShowTrackInfoRunnable implements Runnable
{
    final Audio467034 outer;
    final AudioItem item;

    Audio467034ShowTrackInfoRunnable(Audio467034 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Nulling metadataTask and pendingItem means no lookup is treated as outstanding.
        outer.metadataTask = null;
        outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
