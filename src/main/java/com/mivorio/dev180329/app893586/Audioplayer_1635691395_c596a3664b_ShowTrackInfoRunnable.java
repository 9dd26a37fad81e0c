/*
 * Shows dialog 2 for an item without looked-up details. It removes dialog 3, clears trackInfoTask
 * and pendingItem, takes the title and description from the item, and blanks artist, album, year
 * and shoutcast.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1635691395_c596a3664b_ShowTrackInfoRunnable implements Runnable
{
   final Audioplayer_1635691395_c596a3664b owner;
   final AudioItem item;

   Audioplayer_1635691395_c596a3664b_ShowTrackInfoRunnable(Audioplayer_1635691395_c596a3664b owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // Reset so the dialog opens at the top for this item.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
