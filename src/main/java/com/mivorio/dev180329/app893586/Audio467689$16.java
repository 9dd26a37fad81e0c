package com.mivorio.dev180329.app893586;

/**
 * Passes a loaded stream info for this item back to the activity through access$3300.
 */
final class Audio467689$16
	implements StreamInfoLoader.DownloadListener2
{

	Audio467689$16(Audio467689 audio467689, AudioItem audioitem)
	{
		this$0 = audio467689;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streaminfo)
	{
		Audio467689.access$3300(this$0, item, streaminfo);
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
