/*
 * Merges a lookup result with the AudioItem captured at construction: artist, album and year come
 * from the TrackInfo, and title and description from the item. Before the fields are written,
 * trackInfoTask and gettingTrackItem are nulled.
 */
package com.mivorio.dev180329.app893586;

/**
 * Receives the track info and shows it in the track info dialog.
 */
final class Audio467699TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;

    Audio467699TrackInfoLoadedCallback(Audioplayer_1635691358_44c9b47cfa activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Example: a null trackInfo gives artist, album and year as empty strings, while title and
        // description still take the item's own values.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog picks up the new values.
        owner.showingTrackInfo = true;
        // Track info dialog
        owner.showDialog(2);
    }
}
