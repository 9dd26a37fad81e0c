/*
 * Each StreamInfoTask success goes to the owner's showTrackInfo together with the stored item. On
 * error only codes -3 and -1 are acted on, by storing the returned text in lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Ties a stream-info request to the AudioItem it was made for, so the owner knows which item each
 * result belongs to.
 */
final class Audio467702AudioItemListener implements StreamInfoTask.DownloadListener2 {
	
	final Audio467702 owner;
	final AudioItem item;
	
	Audio467702AudioItemListener(Audio467702 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}	// Audio467702AudioItemListener.<init>

	@Override
	public final void onStreamInfo(StreamInfo stream) {
		owner.showTrackInfo(item, stream);
	}	// Audio467702AudioItemListener.onStreamInfo
	
	@Override
	public final void onError(String badHtml, int code) {
		// Only these two server codes keep the returned HTML
		if ((code == -3) 
				|| (code == -1)) {
			// A later matching error replaces the earlier text.
			owner.lastBadHtml = badHtml;
		}
	}	// Audio467702AudioItemListener.onError
	
}	// Audio467702AudioItemListener
