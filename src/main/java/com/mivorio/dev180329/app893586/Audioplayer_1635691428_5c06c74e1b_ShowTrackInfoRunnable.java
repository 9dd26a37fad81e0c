/*
 * Runs on an Audioplayer_1635691358_44c9b47cfa activity. It removes dialog 3, drops trackInfoTask
 * and gettingTrackItem, copies the item's title and description into the track fields, resets the
 * scroll and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows track details from the item alone, with artist, album, year and Shoutcast left blank.
 */
final class Audioplayer_1635691428_5c06c74e1b_ShowTrackInfoRunnable implements Runnable {
    
    final Audioplayer_1635691358_44c9b47cfa activity;
    final AudioItem item;

    Audioplayer_1635691428_5c06c74e1b_ShowTrackInfoRunnable(final Audioplayer_1635691358_44c9b47cfa activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // Cleared together with trackInfoTask, so no lookup is left outstanding once the dialog is
        // shown.
        this.activity.gettingTrackItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        // All fields and the flag are set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
