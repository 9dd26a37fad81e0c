/*
 * Bound to one item for a single StreamInfoTask download, and forwards a result together with that
 * item to the activity's showTrackInfo.
 */
package com.mivorio.dev180329.app893586;

/**
 * Passes stream info for one item to the activity and keeps the returned text for some errors.
 */
final class Audio466033StreamInfoListener implements StreamInfoTask.DownloadListener2 {

	final Audio466033 audio;
	/**
	 * The item passed to showTrackInfo whenever this listener's download succeeds.
	 */
	final AudioItem item;

	Audio466033StreamInfoListener(final Audio466033 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    //--------------------------------------------------------------------------
    @Override
	public final void onStreamInfo( final StreamInfo streamInfo ) {
		// The stream info is passed on without a null check here.
		audio.showTrackInfo(item, streamInfo);
	}

    //--------------------------------------------------------------------------
    @Override
	public final void onError( final String html, final int errorCode ) {
		// Keep the returned text for these two error codes.
		if ((errorCode == -3) || (errorCode == -1)) {
			// Only these two codes overwrite lastBadHtml; other errors leave it unchanged.
			audio.lastBadHtml = html;
		}
	}
}
