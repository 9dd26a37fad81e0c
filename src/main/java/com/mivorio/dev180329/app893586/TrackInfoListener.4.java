/*
 * Copies track metadata for one item onto the owner and then shows dialog 2. The URL and artwork
 * always come from the item, and title, artist and album come from the info.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoListener implements TrackInfoCallback {

    final Audioplayer_1617179986_6ce01c2a39 owner;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1617179986_6ce01c2a39 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        owner.disablePlaylistSaved();

        owner.trackUrl = item.url;
        // A null info blanks title, artist and album instead of failing; genre is always blanked,
        // since the info is never read for it.
        if(info != null) {
            owner.title = info.title;
            owner.artist = info.artist;
            owner.album = info.album;
        }
        else {
            owner.title = "";
            owner.artist = "";
            owner.album = "";
        }
        owner.genre = "";

        owner.artworkUrl = item.artwork;
        owner.loadArtwork();

        owner.infoReady = true;
        owner.notifyMetaDataChanged();
        owner.showDialog(2);
    }
}
