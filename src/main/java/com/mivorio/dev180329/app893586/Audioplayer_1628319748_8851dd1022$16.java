package com.mivorio.dev180329.app893586;

/**
 * Relays stream lookup results for the captured item back to the outer class.
 */
final class Audioplayer_1628319748_8851dd1022$16 implements StreamInfoTask.DownloadListener2 {
    final Audioplayer_1628319748_8851dd1022 this$0;
    final AudioItem item;

    Audioplayer_1628319748_8851dd1022$16(Audioplayer_1628319748_8851dd1022 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackResult) {
        this$0.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String htmlText, int statusCode) {
        // Only codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this$0.lastBadHtml = htmlText;
        }
    }
}
