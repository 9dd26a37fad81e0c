/*
 * Bridges a stream info download to the activity for one item. onStreamInfo hands the result and
 * the captured item to showTrackInfo, and onError writes the response to lastBadHtml only for
 * codes -3 and -1. Nothing else on the activity is changed.
 */
package com.mivorio.dev180329.app893586;

/**
 * Hands the stream info downloaded for an audio item back to the activity.
 */
final class Audioplayer_1616054657_f8256b7656_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
   final Audioplayer_1616054657_f8256b7656 activity;
   /**
    * Fixed at construction, so every result this listener gets is shown for this item.
    */
   final AudioItem item;

   Audioplayer_1616054657_f8256b7656_StreamInfoListener(Audioplayer_1616054657_f8256b7656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Called with the stream info downloaded for the item.
    */
   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      // The item given to the constructor is passed along with the stream info.
      this.activity.showTrackInfo(this.item, streamInfo);
   }

   /**
    * Keeps the response on the activity for the result codes -3 and -1.
    */
   @Override
   public final void onError(String response, int code) {
      // Any other code leaves the previously kept response unchanged; the response is never
      // cleared here.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = response;
      }

   }
}
