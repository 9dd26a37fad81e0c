package com.mivorio.dev180329.app893586;

/**
 * Download listener for one audio item. Stream info goes to prepareTrackInfo for that item. Only
 * codes -3 and -1 store their error text; other codes leave lastErrorText unchanged.
 */
final class Audioplayer_1607097599_7d4fdbd6a1$16 implements StreamInfoTask.DownloadListener2 {
    final Audioplayer_1607097599_7d4fdbd6a1 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1607097599_7d4fdbd6a1$16(final Audioplayer_1607097599_7d4fdbd6a1 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onError(final String lastErrorText, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastErrorText = lastErrorText;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Audioplayer_1607097599_7d4fdbd6a1.prepareTrackInfo(this.this$0, this.val$audioItem, streamInfo);
    }
}
