package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899384_d99a2f4435$16
		implements StreamInfoTask.DownloadListener2 {
	final Audioplayer_1603899384_d99a2f4435 this$0;
	final AudioItem audioItem;

	/**
	 * Listens for the download of one audio item on behalf of the activity.
	 */
	Audioplayer_1603899384_d99a2f4435$16(
			Audioplayer_1603899384_d99a2f4435 activity,
			AudioItem audioItem) {
		this.this$0 = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.this$0.showTrackInfo(this.audioItem, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
