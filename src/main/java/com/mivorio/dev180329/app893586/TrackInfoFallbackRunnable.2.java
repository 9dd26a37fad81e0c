/*
 * Fills the track info dialog from the audio item alone: it closes dialog 3, stops the progress,
 * keeps the item's title and description, and shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1617179902_ff4aaf33cd audioplayer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audioplayer_1617179902_ff4aaf33cd audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1617179902_ff4aaf33cd.stopInfoProgress(audioplayer);
        Audioplayer_1617179902_ff4aaf33cd.prepareInfoDialog(audioplayer);
        audioplayer.infoTitle = item.title;
        // Tag fields are cleared so values from a previously shown track do not remain.
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1617179902_ff4aaf33cd.updateInfoDialog(audioplayer);
        audioplayer.showingInfoDialog = true;
        audioplayer.showDialog(2);
    }
}
