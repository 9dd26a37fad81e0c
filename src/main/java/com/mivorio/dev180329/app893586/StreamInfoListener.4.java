package com.mivorio.dev180329.app893586;

final class StreamInfoListener implements StreamInfoDownloader.DownloadListener2
{
	final Audio514028 owner;
	final AudioItem item;

	StreamInfoListener(Audio514028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		owner.handleLinkRetrieved(item, result);
	}

	@Override
	public final void onFailure(String url, int status) {
		// remember the url only for these two failure codes
		if ((status == -3)|| (status ==-1)) {
			owner.lastFailedUrl = url;
		}
	}
}
