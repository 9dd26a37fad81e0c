package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649836_a02ab84abe$18 implements Runnable {
final Audioplayer_1632649836_a02ab84abe activity;
final AudioItem item;

   Audioplayer_1632649836_a02ab84abe$18(final Audioplayer_1632649836_a02ab84abe Audioplayer_this, final AudioItem audioItem)
   {
      activity = Audioplayer_this;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      // This gives the same fields as a null trackInfo in the callback, but access$5500 runs
      // before the fields are set rather than after.
      activity.removeDialog(3);
      Audioplayer_1632649836_a02ab84abe.access$5300(activity);
      Audioplayer_1632649836_a02ab84abe.access$5500(activity);
      activity.trackTitle = item.title;
      activity.trackAlbum = "";
      activity.trackArtist = "";
      activity.trackGenre = "";
      activity.trackComment = "";
      activity.trackUrl = item.url;
      Audioplayer_1632649836_a02ab84abe.access$5100(activity);
      activity.trackInfoShown = true;
      activity.showDialog(2);
   }
}
