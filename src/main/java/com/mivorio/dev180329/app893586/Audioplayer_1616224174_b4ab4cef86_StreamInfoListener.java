/*
 * Download listener for one item on an Audioplayer_1635691395_c596a3664b activity. A stream info
 * result goes to showTrackInfo together with the captured item, and an error can only write its
 * text to lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Hands stream info for one item on to the track-info lookup.
 */
final class Audioplayer_1616224174_b4ab4cef86_StreamInfoListener implements StreamInfoTask.DownloadListener2 {

	final Audioplayer_1635691395_c596a3664b activity;
	final AudioItem item;

	Audioplayer_1616224174_b4ab4cef86_StreamInfoListener(Audioplayer_1635691395_c596a3664b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo shSongInfo) {
		activity.showTrackInfo(item, shSongInfo);
	}

	@Override
	public final void onError(String result, int error) {
		// Only errors -1 and -3 keep the returned text as lastBadHtml. Other errors are ignored.
		if (error == -3 || error == -1) {
			activity.lastBadHtml = result;
		}
	}
}
