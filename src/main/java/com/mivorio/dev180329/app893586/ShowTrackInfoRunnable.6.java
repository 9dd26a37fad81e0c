/*
 * Fills the owner's track details from an item without any looked-up metadata: it closes dialog 3,
 * copies the item's URL and artwork, blanks the text fields, starts artwork loading and opens
 * dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1617179986_6ce01c2a39 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1617179986_6ce01c2a39 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.disablePlaylistSaved();
        owner.notifyMetaDataChanged();

        owner.trackUrl = item.url;
        owner.title = "";
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.artworkUrl = item.artwork;
        owner.loadArtwork();

        owner.infoReady = true;
        owner.showDialog(2);
    }
}
