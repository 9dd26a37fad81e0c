package com.mivorio.dev180329.app893586;

/**
 * Receives the track info and shows it in the track info dialog.
 */
final class Audio467699$17 implements TrackInfoCallback {
    final Audio467699 owner;
    final AudioItem val$item;

    Audio467699$17(Audio467699 receiver, AudioItem audioItem) {
        this.owner = receiver;
        this.val$item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio467699.access$5300(owner);
        owner.trackInfoTitle = val$item.title;
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoUrl = val$item.url;
        Audio467699.access$5100(owner);
        // Set before showDialog(2) so the dialog picks up the new values.
        owner.trackInfoChanged = true;
        Audio467699.access$5500(owner);
        // Track info dialog
        owner.showDialog(2);
    }
}
