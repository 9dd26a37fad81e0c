/*
 * Download listener for one item on the player activity: onStreamInfo hands the item and result to
 * showTrackInfo, and onError stores the message in lastBadHtml when the code is -3 or -1.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899587_44413f7eb9_TrackDownloadListener implements StreamInfoTask.DownloadListener2 {
	
	final Audioplayer_1603899587_44413f7eb9 outer;
	final AudioItem item;
	
	Audioplayer_1603899587_44413f7eb9_TrackDownloadListener(Audioplayer_1603899587_44413f7eb9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String errorMessage, int errno) {
		// Only codes -3 and -1 store the message on the player. Any other code is dropped.
		if (errno == -3) {
			outer.lastBadHtml = errorMessage;
		} else if (errno == -1) {
			outer.lastBadHtml = errorMessage;
		}
	}
}
