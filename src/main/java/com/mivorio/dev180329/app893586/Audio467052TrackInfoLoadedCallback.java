/*
 * Copies one TrackInfo lookup result and the AudioItem's title and description into the
 * Audio467709 track fields, then opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev180329.app893586;

final class Audio467052TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio467709 activity;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        // infoTask and pendingItem are cleared first, before any displayed field changes.
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // Title and description always come from the item. Artist, album and year are blanked when
        // no track info came back, so values from an earlier track are not shown.
        if (info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Shoutcast text is always blank on this path, even with a non-null info.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The scroll offset restarts at 0 for each result shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Opened only after all fields are set, so the dialog shows this item's details.
        activity.showDialog(2);
    }

    Audio467052TrackInfoLoadedCallback(Audio467709 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
