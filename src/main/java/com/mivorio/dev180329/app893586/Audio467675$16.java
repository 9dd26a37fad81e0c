package com.mivorio.dev180329.app893586;

/**
 * Download listener bound to one item and its owner.
 */
final class Audio467675$16 implements TrackDownloader.DownloadListener2
{
    final Audio467675 owner;
    final AudioItem item;

    Audio467675$16( final Audio467675 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete( final DownloadResult result )
    {
        // The result is passed on together with the item it belongs to.
        Audio467675.access$3300( this.owner, this.item, result );
    }

    @Override
    public final void onDownloadStatus( final String filePath, final int errorCode )
    {
        // Only error codes -3 and -1 record the path on the owner; other codes are ignored.
        if( errorCode == - 3 || errorCode == - 1 )
            owner.errorFilePath = filePath;
    }
}
