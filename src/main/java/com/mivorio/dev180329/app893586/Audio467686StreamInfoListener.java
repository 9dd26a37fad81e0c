/*
 * Bridges a StreamInfoTask download back to the owner for the AudioItem it was built with. Success
 * calls showTrackInfo; an error changes nothing except, for two codes, lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

// Listener called with the result of a track info download.
 final class Audio467686StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	// Fields
	/* synthetic */ final Audio467686 activity;
	final AudioItem item;

	Audio467686StreamInfoListener(final Audio467686 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int error) {
		// Only these two error codes record the HTML. All other codes are ignored.
		if (error == -3 || error == -1) {
			// Example: onError(html, -1) stores html, while onError(html, 0) leaves lastBadHtml as
			// it was.
			this.activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		// The item that was requested travels with the result, so the info is shown for that
		// track.
		this.activity.showTrackInfo(item, result);
	}
}
