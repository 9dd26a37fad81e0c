package com.mivorio.dev180329.app893586;

final class TrackDownloadListener implements TrackDownloader.DownloadListener2 {
	
	final Audioplayer_1603899587_44413f7eb9 outer;
	final AudioItem item;
	
	TrackDownloadListener(Audioplayer_1603899587_44413f7eb9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Audioplayer_1603899587_44413f7eb9.access$3300(this.outer, this.item, trackResult);
	}

	@Override
	public final void onError(String errorMessage, int errno) {
		// Only codes -3 and -1 store the message on the player. Any other code is dropped.
		if (errno == -3) {
			outer.downloadErrorMessage = errorMessage;
		} else if (errno == -1) {
			outer.downloadErrorMessage = errorMessage;
		}
	}
}
