package com.mivorio.dev180329.app893586;

final class Audio467021$18 implements Runnable {
    final Audio467021 owner;
    final AudioItem item;

    Audio467021$18(Audio467021 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and location; artist, album, genre and notes
        // are empty.
        owner.removeDialog(3);
        Audio467021.access$5300(owner);
        Audio467021.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoNotes = "";
        owner.trackInfoLocation = item.location;
        Audio467021.access$5100(owner);
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
