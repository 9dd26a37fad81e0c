package com.mivorio.dev180329.app893586;

/**
* Listener for stream info requests.
*/
final class Audioplayer_1603899465_9e9d8f9db1$16 implements StreamInfoTask.DownloadListener2
{
	/**
	 * Holds the activity and the item whose stream info was requested.
	 */
	final Audioplayer_1635691358_44c9b47cfa activity;
	final AudioItem item;
	
	Audioplayer_1603899465_9e9d8f9db1$16(Audioplayer_1635691358_44c9b47cfa this$1, AudioItem item) {
		activity = this$1;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) 
	{
		activity.showTrackInfo(item, info);
	}
	
	// Callback on failure with error message and code
	@Override
	public final void onError(String errorMsg, int metaError) 
	{
		// Only these two codes store the message; every other code is ignored.
		if (metaError == -3 || metaError == -1)
		{
			activity.lastBadHtml = errorMsg;
		}
	}
}
