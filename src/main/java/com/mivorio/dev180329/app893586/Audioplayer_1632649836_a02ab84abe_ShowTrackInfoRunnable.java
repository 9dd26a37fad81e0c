/*
 * Runs on the activity when no track info is to be looked up: it closes dialog 3, clears the
 * pending lookup (infoTask and pendingItem), fills the track fields from the item alone and then
 * shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649836_a02ab84abe_ShowTrackInfoRunnable implements Runnable {
final Audio467709 activity;
final AudioItem item;

   Audioplayer_1632649836_a02ab84abe_ShowTrackInfoRunnable(final Audio467709 activity, final AudioItem audioItem)
   {
      this.activity = activity;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      // This gives the same fields as a null trackInfo in the callback.
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.pendingItem = null;
      activity.trackTitle = item.title;
      activity.trackAlbum = "";
      activity.trackArtist = "";
      activity.trackYear = "";
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;
      // Reset so that dialog 2 opens at the top for this item.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
