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
      this.activity.cancelTrackInfoLookup();
      this.activity.infoTitle = this.item.title;
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoComment = "";
      this.activity.infoDescription = this.item.description;
      // All fields must be set before getTrackInfoText and showDialog(2) read them.
      this.activity.getTrackInfoText();
      this.activity.trackInfoReady = true;
      this.activity.updateViews();
      this.activity.showDialog(2);
   }
}
