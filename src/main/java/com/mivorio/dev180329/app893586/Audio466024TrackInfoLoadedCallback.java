/*
 * Success path of a track-info lookup for one item. trackInfoTask and gettingTrackItem are
 * cleared, the fields are rebuilt from the item and the optional TrackInfo, and dialog 2 is shown.
 * A null TrackInfo leaves the same state as Audio466024ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio466024TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio466024 activity;
  final AudioItem item;
  
  Audio466024TrackInfoLoadedCallback(Audio466024 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo metadata) {
    // Dialog 3 is removed before the track info fields are filled in and dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (metadata != null) {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Blank on both branches, so this path never fills the Shoutcast field.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
