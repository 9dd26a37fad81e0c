/*
 * Reports a stream info download for one AudioItem back to Audio467458. A result reaches
 * showTrackInfo with the item, and a failure never calls showTrackInfo.
 */
package com.mivorio.dev180329.app893586;

/**
 * Download listener tied to a single AudioItem. Completion is passed on together with that item
 */
final class Audio467458StreamInfoListener
implements StreamInfoTask.DownloadListener2 {
    final Audio467458 outer;
    final AudioItem item;

    Audio467458StreamInfoListener(Audio467458 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The item is final, so repeated results from this listener all refer to the same track.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message in lastBadHtml. Any other code is ignored
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }
    }
}
