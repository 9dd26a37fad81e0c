/*
 * Carries the Audio467697 activity and the item captured at construction to both callbacks. The
 * listener keeps no state beyond those two final fields, so the outcome of the download lands on
 * the activity.
 */
package com.mivorio.dev180329.app893586;

/**
 * Download listener for one audio item. Stream info goes to showTrackInfo for that item. Only
 * codes -3 and -1 store their error text; other codes leave lastBadHtml unchanged.
 */
final class Audioplayer_1607097599_7d4fdbd6a1_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio467697 activity;
    final AudioItem audioItem;

    Audioplayer_1607097599_7d4fdbd6a1_StreamInfoListener(final Audio467697 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(final String lastErrorText, final int code) {
        // For example, code -3 sets lastBadHtml to the given text, while code 0 or -2 returns
        // without touching it.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = lastErrorText;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.audioItem, streamInfo);
    }
}
