/*
 * Fills the Audio467709 track fields from one AudioItem without a lookup result and shows dialog
 * 2. The result matches Audio467052TrackInfoLoadedCallback with a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audio467052ShowTrackInfoRunnable
    implements Runnable
{

    final Audio467709 activity;
    /**
     * Source of the title and description, fixed at construction.
     */
    private final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        // infoTask and pendingItem are cleared before the fields are written.
        activity.pendingItem = null;
        // Every lookup field is blanked, so only the item's title and description appear.
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio467052ShowTrackInfoRunnable(Audio467709 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
