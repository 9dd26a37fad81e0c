/*
 * Success path of the track info lookup for one item. onTrackInfo closes dialog 3, clears the
 * owner's pending task and item, copies the item's title and description plus the info's artist,
 * album and year into the owner's trackInfo fields, resets the scroll, then opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1602258235_affccdf118_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    Audioplayer_1602258235_affccdf118_TrackInfoLoadedCallback(Audioplayer_1635691358_44c9b47cfa activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Every field is assigned before the scroll reset and showDialog. A null
        // info clears artist, album and year to empty strings so values from an earlier track
        // are not shown.
        owner.removeDialog(3);
        // Clearing trackInfoTask and gettingTrackItem marks the lookup as finished before the
        // dialog opens.
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;
}
