package com.mivorio.dev180329.app893586;

final class TrackInfoResultCallback
implements TrackInfoCallback {
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;
    TrackInfoResultCallback(Audioplayer_1635691358_44c9b47cfa owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info){
        // All track info fields are filled before showDialog(2), so the dialog is built from this
        // item's values.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves album, artist and year as empty strings rather than stale values
        // from an earlier track.
        if (info != null) {
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoYear = "";
        }
        // The stream details are always cleared, whether or not info was found.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
