/*
 * Success callback for a track info lookup on an Audioplayer_1635691395_c596a3664b activity. It
 * closes dialog 3, clears trackInfoTask and pendingItem, writes the track info fields for the
 * captured item and opens dialog 2 scrolled to the top. The constructor only stores the activity
 * and the item.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649309_073b2c7f98_TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Audioplayer_1635691395_c596a3664b activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        // Both lookup references are cleared before any field is written.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year blank. Title and description always come
        // from the AudioItem, and the shoutcast field is always cleared.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 so the dialog starts at its top rather than at a scroll position kept from an
        // earlier item.
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audioplayer_1632649309_073b2c7f98_TrackInfoLoadedCallback(Audioplayer_1635691395_c596a3664b activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
