/*
 * Handles one StreamInfoTask download for a fixed item. Errors can change nothing but lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Stream info listener for one item. A result is passed on to showTrackInfo.
 */
final class Audio467014StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio467014 activity;
    final AudioItem item;

    Audio467014StreamInfoListener(Audio467014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The info is passed on without a null check here.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response. All other error codes are ignored.
        if (code == -3 || code == -1) {
            // Example: code -1 replaces lastBadHtml with response, while code -2 leaves the
            // earlier value.
            activity.lastBadHtml = response;
        }
    }
}
