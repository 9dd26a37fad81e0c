package com.mivorio.dev180329.app893586;

/**
 * Passes stream info on for the item captured when the listener was created.
 */
final class Audioplayer_1609403967_2827afe05c$16 implements StreamInfoTask.DownloadListener2 {
	final Audioplayer_1609403967_2827afe05c this$0;
	final AudioItem val$item;

	Audioplayer_1609403967_2827afe05c$16(Audioplayer_1609403967_2827afe05c paramAudioplayer_1609403967_2827afe05c, AudioItem paramAudioItem) {
		super();
		this$0 = paramAudioplayer_1609403967_2827afe05c;
		val$item = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo paramStreamInfo) {
		this$0.fetchTrackInfo(val$item, paramStreamInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the text; other codes leave the earlier value in place.
		if (paramInt == -3 || paramInt == -1)
			this$0.lastBadHtml = paramString;
	}
}
