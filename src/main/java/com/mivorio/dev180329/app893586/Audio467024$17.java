package com.mivorio.dev180329.app893586;

final class Audio467024$17 implements TrackInfoCallback
{
    final AudioItem val$item;
    final Audio467024 val$this;

    Audio467024$17(Audio467024 activity, AudioItem item) {
        super();
        this.val$this = activity;
        this.val$item = item;
    }

    @Override // com.mivorio.dev180329.app893586.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this.val$this.removeDialog(3);
        // Clearing first keeps values from a previous track out of the dialog.
        this.val$this.trackInfoTask = null;
        this.val$this.trackInfoItem = null;
        this.val$this.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.val$this.trackInfoArtist = trackInfo.artist;
            this.val$this.trackInfoAlbum = trackInfo.album;
            this.val$this.trackInfoYear = trackInfo.year;
        } else {
            this.val$this.trackInfoArtist = "";
            this.val$this.trackInfoAlbum = "";
            this.val$this.trackInfoYear = "";
        }
        // There is no shoutcast text on this path, so it is always blank here.
        this.val$this.trackInfoShoutcast = "";
        this.val$this.trackInfoDescription = this.val$item.description;
        this.val$this.trackInfoScrollY = 0;
        this.val$this.showingTrackInfo = true;
        this.val$this.showDialog(2);
    }
}
