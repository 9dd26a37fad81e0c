/*
 * Handles one StreamInfoTask download for a fixed item, and forwards a result together with that
 * item to the activity's showTrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audio466020StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the returned html on the outer activity. Other errors
		// are dropped.
		if (errorType == -3 || errorType == -1)
		{
			// Example: errorType -3 replaces lastBadHtml, while errorType -2 leaves the earlier
			// value in place.
			outer.lastBadHtml = html;
		}
	}

	final AudioItem item;
	final Audioplayer_1635691395_c596a3664b outer;

	Audio466020StreamInfoListener(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}
}
