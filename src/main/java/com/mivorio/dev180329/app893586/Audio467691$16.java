package com.mivorio.dev180329.app893586;

final class Audio467691$16
		implements StreamInfoTask.DownloadListener2 {
	final Audioplayer_1635691395_c596a3664b this$0;
	final AudioItem val$item;

	Audio467691$16(Audioplayer_1635691395_c596a3664b paramAudio467691, AudioItem paramAudioItem) {
		this$0 = paramAudio467691;
		val$item = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo paramTrackResult) {
		this$0.showTrackInfo(val$item, paramTrackResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; every other code is ignored.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = message;
		}
	}
}
