/*
 * Download listener bound to one audio item for the owner activity: a stream info result goes with
 * that item to showTrackInfo, while errors can touch only the owner's lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1602258284_5f27240963_TrackDownloadListener
        implements StreamInfoTask.DownloadListener2 {
    final Audioplayer_1602258284_5f27240963 owner;
    final AudioItem item;

    Audioplayer_1602258284_5f27240963_TrackDownloadListener(Audioplayer_1602258284_5f27240963 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only codes -3 and -1 keep the message; other codes are ignored.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = msg;
        }
    }
}
