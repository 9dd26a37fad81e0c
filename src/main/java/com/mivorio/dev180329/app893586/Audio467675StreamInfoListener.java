/*
 * Routes a stream info download for one AudioItem back to Audio467697. A result goes to
 * showTrackInfo, and an error can only set lastBadHtml, never opening a dialog or toast.
 */
package com.mivorio.dev180329.app893586;

/**
 * Download listener bound to one item and its owner.
 */
final class Audio467675StreamInfoListener implements StreamInfoTask.DownloadListener2
{
    /**
     * owner and item are final, so one listener always reports for the same track.
     */
    final Audio467697 owner;
    final AudioItem item;

    Audio467675StreamInfoListener( final Audio467697 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo( final StreamInfo result )
    {
        // The result is passed on together with the item it belongs to.
        this.owner.showTrackInfo( this.item, result );
    }

    @Override
    public final void onError( final String html, final int errorCode )
    {
        // Only error codes -3 and -1 record the text in lastBadHtml; other codes are ignored.
        if( errorCode == - 3 || errorCode == - 1 )
            owner.lastBadHtml = html;
    }
}
