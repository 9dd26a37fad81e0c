/*
 * Stream info download listener for one item on an Audioplayer_1635691395_c596a3664b activity. A
 * result is passed with the captured item to showTrackInfo. The constructor only stores the
 * activity and the item.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649309_073b2c7f98_StreamInfoListener
        implements StreamInfoTask.DownloadListener2
{
    final Audioplayer_1635691395_c596a3664b activity;
    /**
     * Fixed at construction, so every result is shown for this item.
     */
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 record the message text in lastBadHtml. Every other code is
        // ignored.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = html;
        }
    }

    Audioplayer_1632649309_073b2c7f98_StreamInfoListener(Audioplayer_1635691395_c596a3664b activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
