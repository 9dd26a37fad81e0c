/*
 * Binds one AudioItem to a stream info download. A successful download hands the item and
 * StreamInfo to Audio467020.showTrackInfo, and a failed one can at most record the returned html
 * in lastErrorHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio467020StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio467020 outer;
    final AudioItem item;

    Audio467020StreamInfoListener(Audio467020 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The bound item goes with the result, so each listener reports for the item it was
        // created with.
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned html. Other errors leave lastErrorHtml
        // unchanged.
        if (error == -3 || error == -1)
            outer.lastErrorHtml = html;
    }
}
