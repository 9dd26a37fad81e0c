package com.mivorio.dev180329.app893586;

/**
 * Ties the download callback to one item, so the result reaches the activity together with the
 * track it was started for.
 */
final class TrackDownloadListener implements TrackDownloader.DownloadListener2 {
   final Audio465982 activity;
   final AudioItem item;

   TrackDownloadListener(Audio465982 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      this.activity.handleTrackResult(this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // only codes -3 and -1 keep their message
      if(code == -3 || code == -1) {
         this.activity.downloadMessage = message;
      }
   }
}
