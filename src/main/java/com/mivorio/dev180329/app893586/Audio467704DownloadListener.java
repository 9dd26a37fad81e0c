/*
 * Forwards stream info for one AudioItem to its Audio467704 owner. On errors, it stores the URL in
 * owner.lastUrl only for result codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev180329.app893586;

final class Audio467704DownloadListener implements StreamInfoTask.DownloadListener2 {
    final AudioItem item;
	final Audio467704 owner;
	
	Audio467704DownloadListener(Audio467704 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result) {
		owner.showStreamTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			owner.lastUrl = url;
		}
	}


}
