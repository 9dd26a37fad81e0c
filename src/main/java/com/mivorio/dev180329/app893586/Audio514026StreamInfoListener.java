/*
 * Passes a finished StreamInfoTask download to Audio514026.showTrackInfo together with the
 * AudioItem fixed at construction. Failures go to onError and otherwise change nothing on the
 * activity.
 */
package com.mivorio.dev180329.app893586;

/**
 * Callback that ties a download result to the item it was started for.
 */
final class Audio514026StreamInfoListener implements StreamInfoTask.DownloadListener2 {

    final Audio514026 activity;
    final AudioItem    item;

    Audio514026StreamInfoListener(Audio514026 activity, AudioItem item) {

        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
	    activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String content, int code)
    {
	    // Only these two codes keep the response body. Any other code leaves lastBadHtml
	    // unchanged.
	    if(code == -3 || code == -1)
	    {
		activity.lastBadHtml = content;
	    }
    }
}
