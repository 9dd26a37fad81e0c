package com.mivorio.dev180329.app893586;

final class Audio467677$17
        implements TrackInfoCallback {

    final Audio467677 outer;

    final AudioItem item;

    Audio467677$17(Audio467677 audio,
                   AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }


    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 and the progress dialog are closed before dialog 2 is opened with the new
        // values.
        outer.removeDialog(3);
        outer.hideProgressDialog();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
            // Don't set description, use original item description
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // The description always comes from the item, even when track info was found.
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoLabels();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
