/*
 * Passes stream info for one item to the Audio467026 instance, and records downloaded HTML there
 * for two result codes.
 */
package com.mivorio.dev180329.app893586;

final class StreamInfoListener implements DownloadListener2 {
    final AudioItem item;

    StreamInfoListener(final Audio467026 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio467026 audio;
    @Override
    public final void onStreamInfo(final StreamInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onDownloadResult(final String html, final int code) {
        // Only codes -3 and -1 overwrite lastBadHtml; any other code keeps the earlier value.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
