/*
 * Forwards stream-info results for one AudioItem to the Audio467035 activity, showing track info
 * on success and keeping the returned HTML for error codes -3 and -1.
 */
package com.mivorio.dev180329.app893586;

final class AudioItemCallback implements com.mivorio.dev180329.app893586.StreamInfoTask.DownloadListener2 {
    final Audio467035 activity;
    final AudioItem item;

    AudioItemCallback(Audio467035 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int result) {
        if (result == -3 || result == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
