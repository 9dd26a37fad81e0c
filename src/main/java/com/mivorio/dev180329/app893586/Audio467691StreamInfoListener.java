/*
 * Forwards a StreamInfoTask result, paired with the AudioItem given at construction, to the
 * owner's showTrackInfo; an error at most updates lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio467691StreamInfoListener
		implements StreamInfoTask.DownloadListener2 {
	final Audioplayer_1635691395_c596a3664b activity;
	final AudioItem item;

	Audio467691StreamInfoListener(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; every other code is ignored.
		if (code == -3 || code == -1) {
			// Overwrites any message a previous error stored.
			activity.lastBadHtml = message;
		}
	}
}
