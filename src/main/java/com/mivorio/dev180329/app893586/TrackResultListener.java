package com.mivorio.dev180329.app893586;

/**
 * Sends track results to the owner and keeps the HTML of some errors.
 */
final class TrackResultListener implements StreamInfoTask.DownloadListener2 {
	TrackResultListener(Audio467023 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 store the HTML; all other errors are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}

	private final Audio467023 owner;
	private final AudioItem item;
}
