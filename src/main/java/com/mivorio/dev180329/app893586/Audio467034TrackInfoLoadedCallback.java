/*
 * Turns a finished lookup for one AudioItem into the track-info dialog on Audio467034. It closes
 * dialog 3, marks the lookup done, and fills the shared trackInfo fields from the item and the
 * result. Only then does it call showDialog(2), so the dialog reads this item's values.
 */
package com.mivorio.dev180329.app893586;

final class Audio467034TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio467034 outer;
    final AudioItem item;

    Audio467034TrackInfoLoadedCallback(Audio467034 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.outer.removeDialog(3);
        // Nulling metadataTask and pendingItem records that nothing is still loading.
        this.outer.metadataTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked so values
        // from an earlier track don't remain.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is always cleared here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The dialog for this item opens scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        // The flag is raised before showDialog(2) runs.
        outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
