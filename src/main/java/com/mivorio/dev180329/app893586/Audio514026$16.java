package com.mivorio.dev180329.app893586;

/**
 * Callback that ties a download result to the item it was started for.
 */
final class Audio514026$16 implements StreamInfoTask.DownloadListener2 {

    final Audio514026 this$0;
    final AudioItem    val$item;

    Audio514026$16(Audio514026 audio514026, AudioItem audioitem) {

        super();
        this$0 = audio514026;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackresult)
    {
	    this$0.showTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String content, int code)
    {
	    // Only these two codes keep the response body. Any other code leaves lastBadHtml
	    // unchanged.
	    if(code == -3 || code == -1)
	    {
		this$0.lastBadHtml = content;
	    }
    }
}
