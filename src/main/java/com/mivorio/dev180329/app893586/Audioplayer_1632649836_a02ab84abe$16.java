package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649836_a02ab84abe$16 implements StreamInfoLoader.DownloadListener2 {
final Audioplayer_1632649836_a02ab84abe activity;
final AudioItem item;

   Audioplayer_1632649836_a02ab84abe$16(final Audioplayer_1632649836_a02ab84abe Audioplayer_this, final AudioItem audioItem)
   {
      activity = Audioplayer_this;
      item = audioItem;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo)
   {
      // Forwards the stream info together with the item this listener was created for.
      Audioplayer_1632649836_a02ab84abe.access$3300(activity, item, streamInfo);
   }

   @Override
   public final void onStatus(String message, int code)
   {
      // Only codes -3 and -1 store the message in lastError. Other status codes are ignored.
      if (code == -3 || code == -1)
      {
         activity.lastError = message;
      }
   }
}
