/*
 * Receives the outcome of a StreamInfoTask download for one item. Stream info goes to the
 * activity's showTrackInfo, and an error message is kept on the activity for two status codes
 * only.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649836_a02ab84abe_StreamInfoListener implements StreamInfoTask.DownloadListener2 {
final Audio467709 activity;
final AudioItem item;

   Audioplayer_1632649836_a02ab84abe_StreamInfoListener(final Audio467709 activity, final AudioItem audioItem)
   {
      this.activity = activity;
      item = audioItem;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo)
   {
      // Forwards the stream info together with the item this listener was created for.
      activity.showTrackInfo(item, streamInfo);
   }

   @Override
   public final void onError(String message, int code)
   {
      // Only codes -3 and -1 store the message in lastBadHtml. Other status codes are ignored.
      if (code == -3 || code == -1)
      {
         // A later -3 or -1 error overwrites the message stored by an earlier one.
         activity.lastBadHtml = message;
      }
   }
}
