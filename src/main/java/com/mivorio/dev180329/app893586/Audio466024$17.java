package com.mivorio.dev180329.app893586;

final class Audio466024$17 implements TrackInfoCallback {
  final Audio466024 this$0;
  final AudioItem val$item;
  
  Audio466024$17(Audio466024 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo metadata) {
    // Dialog 3 is removed before the track info fields are filled in and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.gettingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (metadata != null) {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
