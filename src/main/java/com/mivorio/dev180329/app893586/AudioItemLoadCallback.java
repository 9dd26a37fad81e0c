/*
 * Fills the owner's track-info fields from a finished lookup for one audio item, then removes
 * dialog 3 and shows dialog 2 with the scroll position reset to the top.
 */
package com.mivorio.dev180329.app893586;

final class AudioItemLoadCallback implements TrackInfoCallback
{
    final Audio467697 owner;
    final AudioItem item;
    
    AudioItemLoadCallback(final Audio467697 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left blank and only
        // the item's own title and description filled in.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.infoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
