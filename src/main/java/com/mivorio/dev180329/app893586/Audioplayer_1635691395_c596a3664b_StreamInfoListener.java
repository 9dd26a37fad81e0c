/*
 * Stream info is handed to the owner's showTrackInfo together with the stored item. Errors never
 * show anything; they can only write lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Listener that ties stream-info results to one audio item of the owner.
 */
final class Audioplayer_1635691395_c596a3664b_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audioplayer_1635691395_c596a3664b owner;
    final AudioItem item;

    Audioplayer_1635691395_c596a3664b_StreamInfoListener(Audioplayer_1635691395_c596a3664b owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item comes from construction, not from the stream info, so the owner learns which
        // item the result belongs to.
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    /**
     * Other codes leave lastBadHtml unchanged, so it keeps the content from the latest -3 or -1
     * report.
     */
    @Override
    public final void onError(String html, int code) {
        // keep the returned content for status codes -3 and -1
        if ((code == -3) || (code == -1))
            this.owner.lastBadHtml = html;
    }
}
