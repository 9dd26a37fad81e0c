/*
 * Listener for one item's stream info download: onStreamInfo hands the item and result to the
 * activity's fetchTrackInfo, and onError may update lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Passes stream info on for the item captured when the listener was created.
 */
final class Audioplayer_1609403967_2827afe05c_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	final Audioplayer_1609403967_2827afe05c activity;
	final AudioItem item;

	Audioplayer_1609403967_2827afe05c_StreamInfoListener(Audioplayer_1609403967_2827afe05c activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// The item passed is the one captured at construction, not one taken from info.
		activity.fetchTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the text; other codes leave the earlier value in place.
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}
}
