package com.mivorio.dev180329.app893586;

final class Audioplayer_1615653817_73d12bc883$16 implements StreamInfoTask.DownloadListener2
{
    final /* synthetic */ Audioplayer_1615653817_73d12bc883 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1615653817_73d12bc883$16(final Audioplayer_1615653817_73d12bc883 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the returned text. Any other code is ignored.
        if (n == -3 ||  n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo trackResult) {
        // Hands the result to the activity together with the item captured when the request was
        // made.
        this.this$0.loadTrackInfo(this.val$item, trackResult);
    }
}
