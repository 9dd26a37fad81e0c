/*
 * Passes the stream info retrieved for an audio item on to showTrackInfo; on failure it keeps the
 * returned HTML only for status codes -3 and -1, and ignores any other status.
 */
package com.mivorio.dev180329.app893586;

/**
 * Receives the stream info retrieved for an audio item.
 */
final class AudioItemCallback implements StreamInfoDownloader.DownloadListener2 {
	private final Audio467682 audio;
	private final AudioItem item;
	
	
	AudioItemCallback(Audio467682 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.showTrackInfo(item, info);
	}
	
	
	@Override
	public final void onFailure(String html, int status) {
		if (status == -3 
			|| status == -1) {
			
			audio.lastHtml = html;
		}
	}

	
}
