/*
 * Routes a StreamInfoTask result for one AudioItem to the owner's showTrackInfo, and on error may
 * keep the message in lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio467683StreamInfoListener implements StreamInfoTask.DownloadListener2
{
	final Audioplayer_1635691395_c596a3664b outer;
    final AudioItem item;

	Audio467683StreamInfoListener(Audioplayer_1635691395_c596a3664b activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int status)
	{
		// Only statuses -3 and -1 record the message. All other statuses are ignored.
		if(status == -3 || status == -1)
			outer.lastBadHtml = message;
	}
}
