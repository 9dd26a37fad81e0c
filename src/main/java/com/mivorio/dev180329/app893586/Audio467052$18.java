package com.mivorio.dev180329.app893586;

final class Audio467052$18
    implements Runnable
{

    final Audio467052 activity;
    private final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio467052.dismissLoadingDialog(activity);
        // Runs before the fields are set, with every lookup field blanked, so only the item's
        // title and description appear.
        Audio467052.resetTrackInfo(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio467052.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio467052$18(Audio467052 audio467052, AudioItem audioitem)
    {
        activity = audio467052;
        item = audioitem;
    }
}
