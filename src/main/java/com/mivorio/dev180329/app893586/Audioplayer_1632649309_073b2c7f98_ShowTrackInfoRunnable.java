/*
 * Shows dialog 2 for an item without lookup data on an Audioplayer_1635691395_c596a3664b activity.
 * run closes dialog 3, clears trackInfoTask and pendingItem, writes the fields, resets the scroll
 * to 0, sets showingTrackInfo and opens dialog 2. The constructor only stores its two arguments.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649309_073b2c7f98_ShowTrackInfoRunnable
        implements Runnable
{
    final Audioplayer_1635691395_c596a3664b activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fills the track info only from the AudioItem, with artist, album, year and shoutcast
        // blank.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audioplayer_1632649309_073b2c7f98_ShowTrackInfoRunnable(Audioplayer_1635691395_c596a3664b activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
