/*
 * Receives the stream-info result for one audio item and passes it with that item to the
 * activity's showTrackInfo. An error stores its message in the activity's lastBadHtml only for
 * codes -3 and -1.
 */
package com.mivorio.dev180329.app893586;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener2 {
   final Audio465982 activity;
   final AudioItem item;

   TrackDownloadListener(Audio465982 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // only codes -3 and -1 keep their message
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = message;
      }
   }
}
