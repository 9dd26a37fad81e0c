/*
 * Holds the owner and the AudioItem to show. run removes dialog 3, nulls trackInfoTask and
 * gettingTrackItem, writes title and description from the item and resets the scroll offset before
 * opening dialog 2. It leaves the owner in the same state as the loaded callback given a null
 * result.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared to empty strings.
 */
final class Audio467699ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;

    Audio467699ShowTrackInfoRunnable(Audioplayer_1635691358_44c9b47cfa activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Track info dialog
        owner.showDialog(2);
    }
}
