package com.mivorio.dev180329.app893586;

/**
 * Download listener for one audio item. Stream info goes to showTrackInfo for that item. Only
 * codes -3 and -1 store their error text; other codes leave lastBadHtml unchanged.
 */
final class Audioplayer_1607097599_7d4fdbd6a1$16 implements StreamInfoTask.DownloadListener2 {
    final Audio467697 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1607097599_7d4fdbd6a1$16(final Audio467697 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onError(final String lastErrorText, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastErrorText;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, streamInfo);
    }
}
