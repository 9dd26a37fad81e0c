/*
 * Pairs a stream-info lookup with the AudioItem it serves: results go to Audio467034.showTrackInfo
 * with that item, and errors can only update lastUrl.
 */
package com.mivorio.dev180329.app893586;

/**
 * Forwards track lookup results for one item to the owning screen.
 */
final class Audio467034TrackDownloadListener implements StreamInfoTask.DownloadListener2
{
    final Audio467034 outer;
	private final AudioItem item;

	Audio467034TrackDownloadListener(Audio467034 outer, AudioItem item)
	{
        this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result)
	{
		// The item is passed along so the dialog shows the track the request was made for.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL in outer.lastUrl. Any other code is ignored.
		if ((errorCode == -3)
                || (errorCode == -1))
			outer.lastUrl = url;
	}
}
