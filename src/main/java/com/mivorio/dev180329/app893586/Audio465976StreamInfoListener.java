/*
 * Receives the outcome of one StreamInfoTask download for a fixed item, and forwards a success to
 * the activity's showTrackInfo together with that item.
 */
package com.mivorio.dev180329.app893586;

/**
 * Bound to one audio item. Stream info goes to the activity, and other status codes are dropped.
 */
final class Audio465976StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	final Audio465976 outer;
	final AudioItem item;

	Audio465976StreamInfoListener(Audio465976 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only the codes -3 and -1 keep the message
		if (code == -3 || code == -1) {
			// Example: code -1 replaces lastBadHtml with html, while code -2 writes nothing and
			// the earlier value stays.
			outer.lastBadHtml = html;
		}
	}
}
