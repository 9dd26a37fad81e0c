/*
 * Relays the outcome of a stream info download for one audio item to the owning activity. A result
 * goes with the captured item to showTrackInfo, and onError's code check decides whether the
 * owner's lastBadHtml changes.
 */
package com.mivorio.dev180329.app893586;

/**
 * Forwards stream info for one item to the owning activity.
 */
final class Audioplayer_1602258235_affccdf118_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    /**
     * Both fields are set once in the constructor, so every callback refers to the item this
     * listener was built for.
     */
    final Audioplayer_1635691358_44c9b47cfa owner;
    final AudioItem item;

    Audioplayer_1602258235_affccdf118_StreamInfoListener(Audioplayer_1635691358_44c9b47cfa activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the text on the owner. Other codes are dropped.
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }
}
