package com.mivorio.dev180329.app893586;

final class Audio467025$16 implements StreamInfoTask.DownloadListener2
{
	final Audio467025 this$0;
	final AudioItem		 val$track;
	
	Audio467025$16(final Audio467025 this$0, final AudioItem val$track)
	{
		this.this$0 = this$0;
		this.val$track = val$track;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this.this$0.showTrackInfo(this.val$track, streamInfo);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the returned HTML on the activity; other errors leave
		// lastBadHtml unchanged.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = html;
	}
}
