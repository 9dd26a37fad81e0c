/*
 * Listens to a stream info download about one AudioItem. Success forwards the item and StreamInfo
 * to Audio467024.showTrackInfo, and failure can only change the activity's lastBadHtml, with no
 * dialog or toast.
 */
package com.mivorio.dev180329.app893586;

final class Audio467024StreamInfoListener implements StreamInfoTask.DownloadListener2
{
    final AudioItem item;
    final Audio467024 activity;

    Audio467024StreamInfoListener(Audio467024 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev180329.app893586.StreamInfoTask.DownloadListener2
    public final void onStreamInfo(StreamInfo info)
    {
        // The item stored at construction identifies which track the result belongs to.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override // com.mivorio.dev180329.app893586.StreamInfoTask.DownloadListener2
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html. Every other error code is ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
