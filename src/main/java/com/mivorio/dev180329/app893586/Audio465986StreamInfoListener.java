/*
 * Handles one StreamInfoTask download for a fixed item: a result goes with that item to the
 * activity's showTrackInfo, and errors can only change lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

final class Audio465986StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio465986 activity;
    final AudioItem audioItem;

    Audio465986StreamInfoListener(Audio465986 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.activity.showTrackInfo(this.audioItem, info);
    }

    /**
     * Only result codes -3 and -1 record errorText on the activity. Other codes are ignored.
     */
    @Override
    public final void onError(String errorText, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            // Example: resultCode -1 replaces lastBadHtml with errorText, while resultCode -2
            // leaves it as it was.
            this.activity.lastBadHtml = errorText;
        }
    }
}
