package com.mivorio.dev180329.app893586;

final class Audio467675$18 implements Runnable
{
    final Audio467675 owner;
    final AudioItem item;

    Audio467675$18( final Audio467675 owner, final AudioItem item )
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
        Audio467675.access$5300( this.owner );
        Audio467675.access$5500( this.owner );
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        Audio467675.access$5100( this.owner );
        // Set after all info fields have been assigned.
        owner.infoReady = true;
        owner.showDialog( 2 );
    }
}
