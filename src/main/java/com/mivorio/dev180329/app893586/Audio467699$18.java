package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with only the item's title and URL. Artist, album, year and comment
 * are cleared to empty strings.
 */
final class Audio467699$18 implements Runnable {
    final Audio467699 owner;
    final AudioItem val$item;

    Audio467699$18(Audio467699 receiver, AudioItem audioItem) {
        this.owner = receiver;
        this.val$item = audioItem;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Audio467699.access$5300(owner);
        Audio467699.access$5500(owner);
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoUrl = val$item.url;
        Audio467699.access$5100(owner);
        owner.trackInfoChanged = true;
        // Track info dialog
        owner.showDialog(2);
    }
}
