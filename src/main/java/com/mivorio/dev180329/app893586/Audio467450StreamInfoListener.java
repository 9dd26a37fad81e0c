/*
 * Connects a stream info download for one AudioItem back to Audio467450. A result goes to
 * showTrackInfo with that item, while an error never opens a dialog or toast here.
 */
package com.mivorio.dev180329.app893586;

/**
 * Forwards stream info for item to the activity. Only status codes -3 and -1 keep their message in
 * lastBadHtml, and other statuses are ignored.
 */
final class Audio467450StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio467450 audio;
    final AudioItem item;

    Audio467450StreamInfoListener(Audio467450 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Whatever StreamInfo arrives is passed on without checks.
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        if ((code == -3) || (code == -1))
            audio.lastBadHtml = html;
    }
}
