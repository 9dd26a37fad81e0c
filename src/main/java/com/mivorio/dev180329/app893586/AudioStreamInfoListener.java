/*
 * Receives stream info for one item and passes it to the owner's track display; on error codes -3
 * and -1 it stores the returned text on the owner.
 */
package com.mivorio.dev180329.app893586;

final class AudioStreamInfoListener implements StreamInfoTask.DownloadListener2 {

	final Audio467457 owner;
	final AudioItem item;
	
	AudioStreamInfoListener(Audio467457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errType) {
		// keep the returned text for error codes -3 and -1
		if (errType == -3 || errType == -1) {
			owner.lastBadHtml = html;
		}
	}

}
