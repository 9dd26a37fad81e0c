package com.mivorio.dev180329.app893586;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio467034 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio467034 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoDialog();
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
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Runs after every field is set, so the view is built from this item's values.
        this.outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        this.outer.showDialog(2);
    }
}
