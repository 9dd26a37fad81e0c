/*
 * Opens the track info dialog of Audioplayer_1635691358_44c9b47cfa for one AudioItem without
 * looking anything up. Run on the activity, it removes dialog 3, clears trackInfoTask and
 * gettingTrackItem, copies title and description from the item, sets the scroll position back to 0
 * and shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1602258235_affccdf118_ShowTrackInfoRunnable
    implements Runnable
{

    Audioplayer_1602258235_affccdf118_ShowTrackInfoRunnable(Audioplayer_1635691358_44c9b47cfa activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Artist, album, year and shoutcast are
        // cleared so nothing from an earlier track remains.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;
}
