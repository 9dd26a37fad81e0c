package com.mivorio.dev180329.app893586;

/**
 * Ties a stream-info request to the AudioItem it was made for, so the owner knows which item each
 * result belongs to.
 */
final class AudioItemListener implements StreamInfoTask.DownloadListener2 {
	
	final Audio467702 owner;
	final AudioItem item;
	
	AudioItemListener(Audio467702 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}	// AudioItemListener.<init>

	@Override
	public final void onStreamInfo(StreamInfo stream) {
		owner.handleStreamInfo(item, stream);
	}	// AudioItemListener.onStreamInfo
	
	@Override
	public final void onBadHtml(String badHtml, int audioServer) {
		// Only these two server codes keep the returned HTML
		if ((audioServer == -3) 
				|| (audioServer == -1)) {
			owner.lastBadHtml = badHtml;
		}
	}	// AudioItemListener.onBadHtml
	
}	// AudioItemListener
