/*
 * Passes the outcome of a stream lookup for one item back to the owner; a result goes to
 * handleTrackResult along with that item.
 */
package com.mivorio.dev180329.app893586;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener2 {

    final Audioplayer_1617179986_6ce01c2a39 owner;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1617179986_6ce01c2a39 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        owner.handleTrackResult(item, trackResult);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only error types -3 and -1 store the message; any other type is ignored, and the
        // previous errorMessage stays in place.
        switch (errorType) {
            case -3: case -1:
                owner.errorMessage = errorMessage;
                break;
        }
    }
}
