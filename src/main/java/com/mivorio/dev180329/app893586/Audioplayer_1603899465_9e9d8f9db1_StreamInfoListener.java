/*
 * Connects a stream info download for one item to the activity: a result is passed with that item
 * to showTrackInfo, and an error may leave its message in lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
* Listener for stream info requests.
*/
final class Audioplayer_1603899465_9e9d8f9db1_StreamInfoListener implements StreamInfoTask.DownloadListener2
{
	/**
	 * Holds the activity and the item whose stream info was requested.
	 */
	final Audioplayer_1635691358_44c9b47cfa activity;
	final AudioItem item;
	
	Audioplayer_1603899465_9e9d8f9db1_StreamInfoListener(Audioplayer_1635691358_44c9b47cfa audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) 
	{
		// The item comes from the constructor, not from the result.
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
