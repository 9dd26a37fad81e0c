/*
 * Listener tied to one audio item: onStreamInfo passes that item and the result to the activity's
 * showTrackInfo, and onError writes the HTML to the activity only for the two listed codes.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899384_d99a2f4435_StreamInfoListener
		implements StreamInfoTask.DownloadListener2 {
	/**
	 * Both fields are final and fixed at construction, so a callback reports against the item the
	 * listener was created for.
	 */
	final Audioplayer_1603899384_d99a2f4435 activity;
	final AudioItem audioItem;

	/**
	 * Listens for the download of one audio item on behalf of the activity.
	 */
	Audioplayer_1603899384_d99a2f4435_StreamInfoListener(
			Audioplayer_1603899384_d99a2f4435 activity,
			AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.activity.showTrackInfo(this.audioItem, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
