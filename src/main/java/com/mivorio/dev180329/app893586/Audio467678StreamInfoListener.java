/*
 * Pairs a stream-info lookup with the AudioItem it was started for on an Audio467678 screen:
 * results go to showTrackInfo with that item, and errors can only update lastHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio467678StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	private final Audio467678 activity;
	private final AudioItem item;

	Audio467678StreamInfoListener(final Audio467678 activity, final AudioItem item) {
	      this.activity = activity;
	      this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo){
	      // Passing the item keeps the dialog tied to the track the request was made for.
	      this.activity.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int code){
     // Only codes -3 and -1 store the returned html on the activity. Every other error code is
     // ignored.
     switch (code) {
    default:
            break;
    case -3:
    case -1:
            this.activity.lastHtml = html;
            break;
    }
	}
}
