package com.mivorio.dev180329.app893586;

/**
 * Forwards stream info for one item to the owning activity.
 */
final class Audioplayer_1602258235_affccdf118$16 implements StreamInfoDownloader.DownloadListener2 {
    final Audioplayer_1602258235_affccdf118 owner;
    final AudioItem item;

    Audioplayer_1602258235_affccdf118$16(Audioplayer_1602258235_affccdf118 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Audioplayer_1602258235_affccdf118.access$3300(owner, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text on the owner. Other codes are dropped.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
