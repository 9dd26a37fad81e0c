/*
 * Pairs a stream-info lookup with its AudioItem on an Audio467711 screen, so a result reaches
 * showTrackInfo together with the item it was requested for.
 */
package com.mivorio.dev180329.app893586;

/**
 * Only error codes -3 and -1 record the URL as lastFailedUrl; any other error leaves the previous
 * value unchanged.
 */
final class Audio467711TrackInfoStreamListener implements StreamInfoTask.DownloadListener2 {
	final Audio467711 activity;
	final AudioItem item;
	
	Audio467711TrackInfoStreamListener(final Audio467711 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		// The item given at construction is passed, not one derived from the result.
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int error) {
		if (error == -3 || error == -1) {
			activity.lastFailedUrl = url;
		}
	}	
}
