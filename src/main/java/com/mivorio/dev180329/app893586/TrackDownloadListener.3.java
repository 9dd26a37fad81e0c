package com.mivorio.dev180329.app893586;

/**
 * Each listener is tied to one AudioItem, so download results are reported to the activity for the
 * item that started it.
 */
final class TrackDownloadListener implements TrackDownloadTask.DownloadListener2 {
	/**
	 * Listener for download completion.
	 */
	TrackDownloadListener(Audio467685 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		audio.handleTrackResult(item, result);
	}
	
	@Override
	public final void onStatus(String html, int code) {
		// Keep the received text for these status codes
		if(code==-3||code==-1) {
			audio.lastBadHtml = html;
		}
	}

	/** Audio activity. */
	private final Audio467685 audio;
	
	/** Audio item to get track info for. */
	private final AudioItem item;
}
