/*
 * Carries the AudioItem a StreamInfoTask request was made for, so each callback reports on that
 * item. Errors only touch the owner's lastHtml field.
 */
package com.mivorio.dev180329.app893586;

/**
 * Passes a loaded stream info for this item back to the activity through showTrackInfo.
 */
final class Audio467689StreamInfoListener
	implements StreamInfoTask.DownloadListener2
{

	Audio467689StreamInfoListener(Audio467689 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		// info is forwarded exactly as received; this listener does no checks on it.
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep html as lastHtml; all other codes are dropped.
		if(code == -3 || code == -1)
			activity.lastHtml = html;
	}

	final Audio467689 activity;
	final AudioItem item;
}
