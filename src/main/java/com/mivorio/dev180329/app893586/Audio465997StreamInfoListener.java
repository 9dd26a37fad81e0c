/*
 * Receives one StreamInfoTask download result for a fixed item: a success forwards that item and
 * the result to the activity's showTrackInfo, and an error can only change lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio465997StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio465997 activity;
    final AudioItem item;

    Audio465997StreamInfoListener(Audio465997 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }

    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The result is passed on without a null check here.
        this.activity.showTrackInfo(this.item, result);
    }
}
