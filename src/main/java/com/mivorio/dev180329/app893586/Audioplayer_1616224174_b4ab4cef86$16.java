package com.mivorio.dev180329.app893586;

/**
 * Hands stream info for one item on to the track-info lookup.
 */
final class Audioplayer_1616224174_b4ab4cef86$16 implements StreamInfoTask.DownloadListener2 {

	final Audioplayer_1635691395_c596a3664b this$0;
	final AudioItem val$item;

	Audioplayer_1616224174_b4ab4cef86$16(Audioplayer_1635691395_c596a3664b this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo shSongInfo) {
		this$0.showTrackInfo(val$item, shSongInfo);
	}

	@Override
	public final void onError(String result, int error) {
		// Only errors -1 and -3 keep the returned text as lastBadHtml. Other errors are ignored.
		if (error == -3 || error == -1) {
			this$0.lastBadHtml = result;
		}
	}
}
