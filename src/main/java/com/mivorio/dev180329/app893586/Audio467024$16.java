package com.mivorio.dev180329.app893586;

final class Audio467024$16 implements StreamInfoTask.DownloadListener2
{
    final AudioItem val$item;
    final Audio467024 val$this;

    Audio467024$16(Audio467024 activity, AudioItem item) {
        super();
        this.val$this = activity;
        this.val$item = item;
    }

    @Override // com.mivorio.dev180329.app893586.StreamInfoTask.DownloadListener2
    public final void onStreamInfo(StreamInfo trackResult)
    {
        this.val$this.showTrackInfo(this.val$item, trackResult);
    }

    @Override // com.mivorio.dev180329.app893586.StreamInfoTask.DownloadListener2
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html. Every other error code is ignored.
        if (code == -3 || code == -1) {
            this.val$this.lastBadHtml = html;
        }
    }
}
