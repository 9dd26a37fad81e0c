/*
 * Listens to a stream info download for one AudioItem on Audio467709. Success passes the item and
 * StreamInfo to showTrackInfo, and an error at most updates lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio467052StreamInfoListener
    implements StreamInfoTask.DownloadListener2
{

    final Audio467709 activity;
    private final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        // The item fixed at construction is passed along, so the activity knows which track the
        // result belongs to.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned HTML; all other codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = html;
        }
    }

    Audio467052StreamInfoListener(Audio467709 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
