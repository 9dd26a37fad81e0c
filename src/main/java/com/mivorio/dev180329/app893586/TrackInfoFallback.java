/*
 * Opens the track-info dialog 2 for one audio item using only its title and description. Before
 * that it closes dialog 3, clears the pending task and item, and blanks artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoFallback implements Runnable {
   final Audio465982 activity;
   final AudioItem item;

   TrackInfoFallback(Audio465982 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Ends the same way as a null info in TrackInfoCallbackListener.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Every field is set before showDialog(2), in the same order as TrackInfoCallbackListener.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
