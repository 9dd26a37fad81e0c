/*
 * Download listener for one item on the player: a stream info result is passed with that item to
 * showTrackInfoAsync, and an error may store its HTML in lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1611994754_349d1e52c6_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	Audioplayer_1611994754_349d1e52c6_StreamInfoListener(Audioplayer_1611994754_349d1e52c6 player, AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this.player.showTrackInfoAsync(this.item, info);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the player; any other error is
		// ignored.
		if(errorCode == -3 || errorCode == -1) {
			this.player.lastBadHtml = html;		
		}
	}
	
	/**
	 * Final and set only in the constructor, so both callbacks use the same item and player.
	 */
	private final AudioItem item;
	private final Audioplayer_1611994754_349d1e52c6 player;
}
