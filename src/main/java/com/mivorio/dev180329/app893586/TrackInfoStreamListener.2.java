/*
 * Forwards each track download result to handleTrackResult with the item this listener was created
 * for, and keeps status messages for two codes.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoStreamListener implements TrackDownloader.DownloadListener2 {
    final Audioplayer_1617179902_ff4aaf33cd audioplayer;
    final AudioItem item;

    TrackInfoStreamListener(Audioplayer_1617179902_ff4aaf33cd audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audioplayer_1617179902_ff4aaf33cd.handleTrackResult(audioplayer, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Messages with any other code are dropped, leaving statusMessage unchanged.
        if (code == -3 || code == -1) {
            audioplayer.statusMessage = message;
        }
    }
}
