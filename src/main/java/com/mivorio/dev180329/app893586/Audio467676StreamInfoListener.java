/*
 * Hands a stream info download result for one AudioItem to Audio467676.showTrackInfo together with
 * that item. An error at most updates lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Download callback for one AudioItem. It passes results on to the owning Audio467676.
 */
final class Audio467676StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio467676 audio;
    final AudioItem item;

    Audio467676StreamInfoListener(Audio467676 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // item is final, so every result from this listener is shown for the track it was built
        // with.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String htmlResult, int errorCode) {
        // Only codes -3 and -1 keep the HTML. Other errors are dropped, and no error reaches
        // showTrackInfo.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = htmlResult;
        }
    }
}
