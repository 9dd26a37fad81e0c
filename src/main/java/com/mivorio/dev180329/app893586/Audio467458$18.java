package com.mivorio.dev180329.app893586;

/**
 * Fills the same info fields as a null TrackInfo would, using the item's title and location with
 * empty tags, and still opens dialog 2
 */
final class Audio467458$18
implements Runnable {
    final Audio467458 outer;
    final AudioItem item;

    Audio467458$18(Audio467458 audio467458, AudioItem audioItem) {
        this.outer = audio467458;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio467458.access$5300(this.outer);
        Audio467458.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audio467458.access$5100(this.outer);
        this.outer.hasTrackInfo = true;
        this.outer.showDialog(2);
    }
}
