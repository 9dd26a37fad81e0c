/*
 * Forwards the outcome of a stream-info download for one AudioItem to its Audio467705 activity. A
 * result goes to showTrackInfo with that item, while an error can at most record the returned
 * html.
 */
package com.mivorio.dev180329.app893586;

final class Audio467705StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	final Audio467705 audio;
	final AudioItem item;

	Audio467705StreamInfoListener(Audio467705 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int status) {
		// Only statuses -3 and -1 keep the returned html. Other errors are ignored.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	}	
}
