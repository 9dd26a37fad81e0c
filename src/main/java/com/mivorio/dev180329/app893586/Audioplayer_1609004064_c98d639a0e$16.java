package com.mivorio.dev180329.app893586;

final class Audioplayer_1609004064_c98d639a0e$16 implements TrackDownloader.DownloadListener2 {
    final com.mivorio.dev180329.app893586.Audioplayer_1609004064_c98d639a0e outer;
    final com.mivorio.dev180329.app893586.AudioItem item;

    Audioplayer_1609004064_c98d639a0e$16(final Audioplayer_1609004064_c98d639a0e audioplayer_1609004064_c98d639a0e, final AudioItem val$item) {
        outer = audioplayer_1609004064_c98d639a0e;
        item = val$item;
    }

    @Override
    public final void onComplete(final TrackResult result) {
        outer.onTrackResult(item, result);
    }

    @Override
    public final void onMessage(final String s, final int n) {
        // Only codes -3 and -1 are kept, as the latest download error text. Any other code is
        // dropped.
        if (n == -3 || n == -1) {
            outer.downloadError = s;
        }
    }
}
