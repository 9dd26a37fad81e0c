/*
 * Pairs a stream-info lookup with its AudioItem on an Audio514028 screen: results go with the item
 * to showTrackInfo, and errors can only update lastFailedUrl.
 */
package com.mivorio.dev180329.app893586;

final class Audio514028StreamInfoListener implements StreamInfoTask.DownloadListener2
{
	final Audio514028 owner;
	final AudioItem item;

	Audio514028StreamInfoListener(Audio514028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// remember the url only for these two failure codes
		if ((status == -3)|| (status ==-1)) {
			owner.lastFailedUrl = url;
		}
	}
}
