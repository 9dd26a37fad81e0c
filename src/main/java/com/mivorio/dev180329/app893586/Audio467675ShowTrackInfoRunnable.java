/*
 * Shows the track info dialog on Audio467697 for one AudioItem with no lookup result. The fields
 * match what Audio467675TrackInfoLoadedCallback sets for a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audio467675ShowTrackInfoRunnable implements Runnable
{
    final Audio467697 owner;
    final AudioItem item;

    Audio467675ShowTrackInfoRunnable( final Audio467697 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Used when track info is not available: the same fields as with info, but empty apart
        // from title and description.
        owner.removeDialog( 3 );
        owner.infoTask = null;
        // infoTask and pendingItem are cleared before any info field changes.
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = this.item.description;
        // The scroll offset restarts at 0 each time.
        owner.infoScrollY = 0;
        // Set after all info fields have been assigned.
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
