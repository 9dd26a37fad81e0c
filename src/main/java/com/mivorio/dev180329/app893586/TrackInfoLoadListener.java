/*
 * Bridges a stream info request to Audio466010: on success it shows the info for its item, and on
 * error it keeps the HTML only for response codes -3 and -1, ignoring all others.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoLoadListener implements StreamInfoTask.DownloadListener2 {
    final Audio466010 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio466010 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastHtml = html;
        }
    }
}
