/*
 * Stream info is passed on with the item fixed at construction, so the activity's showTrackInfo
 * knows which item the result belongs to. The error path shows nothing.
 */
package com.mivorio.dev180329.app893586;

/**
 * Download callbacks for one AudioItem, reporting to the activity.
 */
final class Audioplayer_1635691428_5c06c74e1b_StreamInfoListener implements StreamInfoTask.DownloadListener2 {

    /**
     * Receives both callbacks; the field is final, so it is never replaced after construction.
     */
    final Audioplayer_1635691358_44c9b47cfa activity;
    final AudioItem item;

    Audioplayer_1635691428_5c06c74e1b_StreamInfoListener(final Audioplayer_1635691358_44c9b47cfa activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(final String originalUrl, final int statusCode) {
        // Remember the URL when the status is -3 or -1
        if ((statusCode == -3) || (statusCode == -1)) {
            // Only status -3 or -1 records the URL; other codes leave lastBadHtml unchanged.
            this.activity.lastBadHtml = originalUrl;
        }
    }
    
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
	}
}
