/*
 * Listens to a stream info download for one AudioItem. A StreamInfo result is handed with the
 * track to Audio467025.showTrackInfo, while an error can only update lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio467025StreamInfoListener implements StreamInfoTask.DownloadListener2
{
	final Audio467025 activity;
	final AudioItem		 track;
	
	Audio467025StreamInfoListener(final Audio467025 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// track is final, so every result from this listener is shown for the same item.
		this.activity.showTrackInfo(this.track, streamInfo);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the returned HTML on the activity; other errors leave
		// lastBadHtml unchanged.
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}
}
