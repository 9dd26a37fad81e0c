package com.mivorio.dev180329.app893586;

final class TrackInfoFallback implements Runnable {
   final Audio465982 activity;
   final AudioItem item;

   TrackInfoFallback(Audio465982 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Ends the same way as a null info in TrackInfoCallbackListener, except that updateViews runs
    * before the fields are filled.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.cancelTrackInfoLookup();
      this.activity.updateViews();
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoDescription = this.item.description;
      this.activity.getTrackInfoText();
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
