package com.mivorio.dev180329.app893586;

/**
 * Passes a loaded stream info for this item back to the activity through showTrackInfo.
 */
final class Audio467689$16
	implements StreamInfoTask.DownloadListener2
{

	Audio467689$16(Audio467689 audio467689, AudioItem audioitem)
	{
		this$0 = audio467689;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		this$0.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep s as lastHtml; all other codes are dropped.
		if(i == -3 || i == -1)
			this$0.lastHtml = s;
	}

	final Audio467689 this$0;
	final AudioItem item;
}
