/*
 * Result listener for one item's stream info download on Audio467709: onStreamInfo passes the
 * captured item and the result to showTrackInfo, while onError touches only lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1609004064_c98d639a0e_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final com.mivorio.dev180329.app893586.Audio467709 outer;
    final com.mivorio.dev180329.app893586.AudioItem item;

    Audioplayer_1609004064_c98d639a0e_StreamInfoListener(final Audio467709 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo result) {
        // The item is the one given to the constructor, so the result stays paired with it.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 are kept, in lastBadHtml. Any other code is
        // dropped.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
