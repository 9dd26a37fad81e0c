/*
 * Forwards stream info for one track to the player's loadTrackInfo; on error, it keeps the
 * returned HTML in lastBadHtml only when status is -3 or -1, and ignores other statuses.
 */
package com.mivorio.dev180329.app893586;

final class TrackStreamListener implements StreamInfoTask.DownloadListener2 {
	final Audioplayer_1616225431_111c83936c audioplayer;
	final AudioItem track;
	TrackStreamListener(Audioplayer_1616225431_111c83936c audioplayer, AudioItem track) {
		this.audioplayer = audioplayer;
		this.track = track;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result) {
		audioplayer.loadTrackInfo(track, result);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1)
			audioplayer.lastBadHtml = html;
	}
}
