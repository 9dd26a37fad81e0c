/*
 * Receives the result of a track-info lookup for one AudioItem and turns it into dialog 2 on the
 * owning Audio466010 screen. It writes the owner's shared trackInfo fields before showDialog(2),
 * so the dialog is built from this item's values.
 */
package com.mivorio.dev180329.app893586;

final class Audio466010TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio466010 owner;
    final AudioItem item;

    Audio466010TrackInfoReadyCallback(Audio466010 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as finished.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with artist, album and year cleared. Title and
        // description always come from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, whatever info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
