package com.mivorio.dev180329.app893586;

final class Audio467691$16
		implements StreamInfoTask.DownloadListener2 {
	final Audio467691 this$0;
	final AudioItem val$item;

	Audio467691$16(Audio467691 paramAudio467691, AudioItem paramAudioItem) {
		this$0 = paramAudio467691;
		val$item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackResult paramTrackResult) {
		com.mivorio.dev180329.app893586.Audio467691.access$3300(this$0, val$item, paramTrackResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; every other code is ignored.
		if (code == -3 || code == -1) {
			this$0.lastErrorText = message;
		}
	}
}
