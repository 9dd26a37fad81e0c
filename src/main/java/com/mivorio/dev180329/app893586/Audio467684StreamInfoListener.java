/*
 * Passes stream info, together with the item it was built for, to the activity's showTrackInfo. On
 * error it only records the HTML, and only for status codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev180329.app893586;

/** Called when stream info is available. */
final class Audio467684StreamInfoListener implements StreamInfoTask.DownloadListener2 {

    Audio467684StreamInfoListener(Audio467684 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    final Audio467684 owner;
    final AudioItem item;
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }
    @Override
    public final void onError(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
