/*
 * Tied to one item at construction. A stream info result is passed with that item to
 * showTrackInfo, while an error can only set the activity's lastBadHtml and never triggers a
 * dialog or toast.
 */
package com.mivorio.dev180329.app893586;

/**
 * Relays stream lookup results for the captured item back to the outer class.
 */
final class Audioplayer_1628319748_8851dd1022_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audioplayer_1628319748_8851dd1022 activity;
    /**
     * Fixed for the listener's lifetime.
     */
    final AudioItem item;

    Audioplayer_1628319748_8851dd1022_StreamInfoListener(Audioplayer_1628319748_8851dd1022 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String htmlText, int statusCode) {
        // Only codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = htmlText;
        }
    }
}
