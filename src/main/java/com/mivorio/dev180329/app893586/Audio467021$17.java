package com.mivorio.dev180329.app893586;

final class Audio467021$17 implements TrackInfoCallback {
    final Audio467021 owner;
    final AudioItem item;

    Audio467021$17(Audio467021 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo TrackInfo) {
        // Dialog 3 is removed before dialog 2 shows the new fields.
        owner.removeDialog(3);
        Audio467021.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings, not nulls; title and location always come from the
        // item.
        if (TrackInfo != null) {
            owner.trackInfoArtist = TrackInfo.artist;
            owner.trackInfoAlbum = TrackInfo.album;
            owner.trackInfoGenre = TrackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoNotes = "";
        owner.trackInfoLocation = item.location;
        Audio467021.access$5100(owner);
        // Set before showDialog(2) so the dialog sees the filled fields.
        owner.trackInfoAvailable = true;
        Audio467021.access$5500(owner);
        owner.showDialog(2);
    }
}
