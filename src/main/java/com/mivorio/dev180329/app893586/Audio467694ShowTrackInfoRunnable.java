/*
 * Shows dialog 2 for an AudioItem without track data on an Audio467694 owner. run removes dialog
 * 3, nulls trackInfoTask and trackInfoItem, and fills the fields with the item's title and
 * description, with empty strings elsewhere.
 */
package com.mivorio.dev180329.app893586;

// Expand track info
final class Audio467694ShowTrackInfoRunnable implements Runnable
{
    final Audio467694 activity;
    final AudioItem item;

    Audio467694ShowTrackInfoRunnable(Audio467694 outer, AudioItem item)
    {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-data callback, but with no track data.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset starts at 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
