/*
 * Shows Audio467709's track info dialog for one AudioItem straight from the item, without any
 * lookup result. Run on the activity, it closes dialog 3, forgets the pending task and item, loads
 * the track fields, sets the scroll position back to 0 and then shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audio467709ShowTrackInfoRunnable implements Runnable {
      final Audio467709 activity;
      final AudioItem item;

   Audio467709ShowTrackInfoRunnable(Audio467709 activity, AudioItem item) {
            super();
            this.activity = activity;
         this.item = item;
      }

      /**
       * Fills the same fields as the track info listener without any lookup: only title and
       * description carry values, everything else is empty.
       */
      @Override
      public final void run() {
            activity.removeDialog(3);
            activity.infoTask = null;
            activity.pendingItem = null;
         activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
         activity.trackDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
      }
}
