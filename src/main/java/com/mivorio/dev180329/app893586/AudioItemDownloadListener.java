/*
 * Passes stream info loaded for one AudioItem back to its Audio467056 owner; on error only codes
 * -3 and -1 keep the message in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev180329.app893586;

final class AudioItemDownloadListener implements StreamInfoTask.DownloadListener2 {
    final AudioItem item;
    final Audio467056 audio;

    AudioItemDownloadListener(Audio467056 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo info) {
        audio.onTrackInfoLoaded(this.item, info);
    }

    @Override
    public void onError(String message, int code) {
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = message;
        }
    }
}
