/*
 * Listener for a stream info download tied to one item. A result is passed with that item to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1616225217_e33cf93d6f_TrackDownloadListener implements StreamInfoTask.DownloadListener2 {
	private final Audioplayer_1616225217_e33cf93d6f outer;
	/**
	 * Captured at construction and never replaced.
	 */
	private final AudioItem item;

	Audioplayer_1616225217_e33cf93d6f_TrackDownloadListener(Audioplayer_1616225217_e33cf93d6f activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public void onError(String url, int error) {
		// Only error codes -1 and -3 record the URL. Any other error code is ignored.
		if (error == -1 || error == -3) {
			outer.lastBadHtml = url;
		}

	}
}
