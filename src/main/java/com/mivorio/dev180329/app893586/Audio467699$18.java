package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared to empty strings.
 */
final class Audio467699$18 implements Runnable {
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem val$item;

    Audio467699$18(Audioplayer_1635691358_44c9b47cfa receiver, AudioItem audioItem) {
        this.owner = receiver;
        this.val$item = audioItem;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Track info dialog
        owner.showDialog(2);
    }
}
