package com.mivorio.dev180329.app893586;

final class Audioplayer_1609004064_c98d639a0e$17 implements TrackInfoCallback {
    final com.mivorio.dev180329.app893586.Audioplayer_1609004064_c98d639a0e outer;
    final com.mivorio.dev180329.app893586.AudioItem item;

    Audioplayer_1609004064_c98d639a0e$17(final Audioplayer_1609004064_c98d639a0e audioplayer_1609004064_c98d639a0e, final AudioItem val$item) {
        outer = audioplayer_1609004064_c98d639a0e;
        item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the request cancelled before the info dialog is filled and
        // shown.
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        }
        else {
            outer.trackAlbum = "";
            outer.trackArtist = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfo();
        // The fields and updateTrackInfo are set before the dialog is prepared and shown.
        outer.trackInfoShown = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
