/*
 * Fills the owner's shared track-info fields from an AudioItem alone and opens dialog 2, first
 * clearing trackInfoTask and pendingTrackInfoItem so no lookup counts as pending.
 */
package com.mivorio.dev180329.app893586;

/**
 * Opens dialog 2 using only the item's title and description. Every other track info field is
 * cleared first.
 */
final class Audio466010ShowTrackInfoRunnable implements Runnable {
    final Audio466010 owner;
    final AudioItem item;

    Audio466010ShowTrackInfoRunnable(Audio466010 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // A new item's dialog opens scrolled to the top rather than at the last saved position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
