package com.mivorio.dev180329.app893586;

final class Audio467458$17
implements TrackInfoCallback {
    final Audio467458 outer;
    final AudioItem item;

    Audio467458$17(Audio467458 audio467458, AudioItem audioItem) {
        this.outer = audio467458;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, then the info fields are filled, and dialog 2 is shown last
        this.outer.removeDialog(3);
        Audio467458.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and genre as empty strings rather
        // than null
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment is always empty, whatever the track info holds
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audio467458.access$5100(this.outer);
        this.outer.hasTrackInfo = true;
        Audio467458.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
