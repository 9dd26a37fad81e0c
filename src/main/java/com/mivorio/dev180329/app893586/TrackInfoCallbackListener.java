/*
 * Completes a track-info request for one audio item. It closes dialog 3, clears the pending task
 * and item, fills the activity's track-info fields from the item and the result, and then opens
 * dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class TrackInfoCallbackListener implements TrackInfoCallback {
   final Audio465982 activity;
   final AudioItem item;

   TrackInfoCallbackListener(Audio465982 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null info leaves artist, album and year as empty strings, the same state
      // TrackInfoFallback produces.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // All fields must be set before showDialog(2) reads them.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
