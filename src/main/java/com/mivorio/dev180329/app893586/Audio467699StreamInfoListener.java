/*
 * Carries the AudioItem a StreamInfoTask request was made for and hands each success to the
 * owner's showTrackInfo with that item. Errors never open a dialog; at most they store the message
 * in lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Listens for results from the stream info task, including error messages.
 */
final class Audio467699StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;

    Audio467699StreamInfoListener(Audioplayer_1635691358_44c9b47cfa activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
	public final void onStreamInfo(StreamInfo info) {
        // Reports the stream info together with the item this listener was created for.
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
	public final void onError(String errorMessage, int code) {
        // Keep the error message only for these error codes.
        if(code == -3 ||
                code == -1) {
            // Any other code leaves a previous lastBadHtml in place.
            owner.lastBadHtml = errorMessage;
        }
    }
}
