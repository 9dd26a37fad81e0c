/*
 * Passes stream info for one item to showTrackInfo on Audio466018; on error it keeps the returned
 * html only for codes -3 and -1.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoListener implements StreamInfoTask.DownloadListener2 {
	final Audio466018 outer;
	final AudioItem item;
	TrackInfoListener(Audio466018 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1)
			outer.lastBadHtml = html;
	}
}
