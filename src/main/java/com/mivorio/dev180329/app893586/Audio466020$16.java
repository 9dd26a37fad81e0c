package com.mivorio.dev180329.app893586;

final class Audio466020$16 implements TrackInfoDownloader.DownloadListener2 {
	@Override
	public final void onResult(TrackResult trackResult) {
		Audio466020.showTrackInfo(outer, item, trackResult);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the returned html on the outer activity. Other errors
		// are dropped.
		if (errorType == -3 || errorType == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	final AudioItem item;
	final Audio466020 outer;

	Audio466020$16(Audio466020 audio_HLS, AudioItem audioitem) {
		super();
		outer = audio_HLS;
		item = audioitem;
	}
}
