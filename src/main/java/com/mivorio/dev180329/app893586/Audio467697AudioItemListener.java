/*
 * Carries one AudioItem through a stream-info lookup for Audio467697: a result reaches
 * showTrackInfo together with that item, while errors can only update the owner's lastBadHtml.
 */
package com.mivorio.dev180329.app893586;

/**
 * Forwards the stream-info result for one item to its owner.
 */
final class Audio467697AudioItemListener implements StreamInfoTask.DownloadListener2
{
    final Audio467697 owner;
    final AudioItem item;
    
    Audio467697AudioItemListener(final Audio467697 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The item travels with the result so the dialog describes the track that was requested.
        this.owner.showTrackInfo(this.item, streamInfo);
    }
    
    /**
     * Other error codes leave lastBadHtml unchanged.
     */
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // only these error codes keep the returned text
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
