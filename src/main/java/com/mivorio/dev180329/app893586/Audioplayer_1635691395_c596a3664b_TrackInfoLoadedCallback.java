/*
 * Handles a finished track-info lookup for one item of the owner. It removes dialog 3, sets
 * trackInfoTask and pendingItem to null so nothing counts as pending, copies the result into the
 * owner's trackInfo fields and raises showingTrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1635691395_c596a3664b_TrackInfoLoadedCallback implements TrackInfoCallback
{
   final Audioplayer_1635691395_c596a3664b owner;
   /**
    * The item whose title and description are shown; it is fixed at construction and never
    * replaced.
    */
   final AudioItem item;

   Audioplayer_1635691395_c596a3664b_TrackInfoLoadedCallback(Audioplayer_1635691395_c596a3664b owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Title and description always come from the item, and the shoutcast field is always blank. A
    * null trackInfo blanks artist, album and year instead of keeping older values.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingItem = null;
      this.owner.trackInfoTitle = this.item.title;
      if (trackInfo != null)
      {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // Each new result starts at the top of its text rather than where the previous one was left.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      // Dialog 2 is shown only after the fields are filled and the scroll is reset, so it opens
      // with this item's info.
      this.owner.showDialog(2);
   }
}
