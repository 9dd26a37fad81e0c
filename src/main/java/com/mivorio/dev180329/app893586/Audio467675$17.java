package com.mivorio.dev180329.app893586;

final class Audio467675$17 implements TrackInfoListener
{
    final Audio467675 owner;
    final AudioItem item;

    Audio467675$17( final Audio467675 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo info )
    {
        // Removes dialog 3 before dialog 2 is shown.
        owner.removeDialog( 3 );
        Audio467675.access$5300( this.owner );
        owner.infoTitle = item.title;

        // A null info leaves artist, album and genre as empty strings, never null.
        if( info != null )
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        Audio467675.access$5100( owner );
        // Every info field is filled before infoReady is set and dialog 2 is shown.
        owner.infoReady = true;
        Audio467675.access$5500( owner );
        owner.showDialog( 2 );
    }
}
