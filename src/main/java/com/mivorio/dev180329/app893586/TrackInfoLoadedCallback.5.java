/*
 * Receives track info for an audio item, closes dialog 3 and stops the progress. It copies title
 * and description from the item and artist, album and genre from the info, then shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1617179902_ff4aaf33cd audioplayer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audioplayer_1617179902_ff4aaf33cd audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(3);
        Audioplayer_1617179902_ff4aaf33cd.stopInfoProgress(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null info blanks artist, album and genre instead of keeping the previous track's
        // values; the comment is blanked in every case.
        if (info != null) {
            audioplayer.infoArtist = info.artist;
            audioplayer.infoAlbum = info.album;
            audioplayer.infoGenre = info.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1617179902_ff4aaf33cd.updateInfoDialog(audioplayer);
        audioplayer.showingInfoDialog = true;
        Audioplayer_1617179902_ff4aaf33cd.prepareInfoDialog(audioplayer);
        audioplayer.showDialog(2);
    }
}
