/*
 * Writes one TrackInfo lookup result and the AudioItem's title and description into the
 * Audio467697 info fields, then opens dialog 2. A null result ends the same way as
 * Audio467675ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio467675TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio467697 owner;
    final AudioItem item;

    Audio467675TrackInfoLoadedCallback( final Audio467697 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo info )
    {
        // Removes dialog 3 before dialog 2 is shown.
        owner.removeDialog( 3 );
        owner.infoTask = null;
        // infoTask and pendingItem are cleared before any info field is written.
        owner.pendingItem = null;
        owner.infoTitle = item.title;

        // A null info leaves artist, album and year as empty strings, never null.
        if( info != null )
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        // Shoutcast text stays blank on this path even when info is non-null.
        owner.infoShoutcast = "";
        owner.infoDescription = this.item.description;
        // The scroll offset restarts at 0 for each result.
        owner.infoScrollY = 0;
        // Every info field is filled before showingTrackInfo is set and dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
