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
        Audioplayer_1635691358_44c9b47cfa.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves album, artist and genre as empty strings rather than stale values
        // from an earlier track.
        if (info != null) {
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoGenre = info.genre;
        } else {
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoGenre = "";
        }
        // The comment is always cleared, whether or not info was found.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoUrl = this.item.url;
        Audioplayer_1635691358_44c9b47cfa.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1635691358_44c9b47cfa.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
