/*
 * Listens to a stream info download for one item. A result goes straight to the activity's
 * loadTrackInfo with the item captured at construction. An error only records the returned text on
 * the activity, and only for codes -3 and -1.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1615653817_73d12bc883_StreamInfoListener implements StreamInfoTask.DownloadListener2
{
    final /* synthetic */ Audioplayer_1615653817_73d12bc883 activity;
    /**
     * Captured at construction and passed along with every result.
     */
    final /* synthetic */ AudioItem item;

    Audioplayer_1615653817_73d12bc883_StreamInfoListener(final Audioplayer_1615653817_73d12bc883 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the returned text. Any other code is ignored.
        if (code == -3 ||  code == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        // Hands the result to the activity together with the item captured when the request was
        // made.
        this.activity.loadTrackInfo(this.item, info);
    }
}
