package com.mivorio.dev180329.app893586;

final class Audio467709$18 implements Runnable {
      final Audio467709 this$0;
      final AudioItem item;

   Audio467709$18(Audio467709 audio467709, AudioItem audioitem) {
            super();
            this$0 = audio467709;
         item = audioitem;
      }

      /**
       * Fills the same fields as the track info listener without any lookup: only title and
       * description carry values, everything else is empty.
       */
      @Override
      public final void run() {
            this$0.removeDialog(3);
            this$0.infoTask = null;
            this$0.pendingItem = null;
         this$0.trackTitle = item.title;
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
            this$0.trackShoutcast = "";
         this$0.trackDescription = item.description;
            this$0.trackInfoScrollY = 0;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
      }
}
