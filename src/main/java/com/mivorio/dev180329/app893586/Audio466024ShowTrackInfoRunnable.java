/*
 * Fallback that swaps dialog 3 for dialog 2 using only the item's title and description. It clears
 * trackInfoTask and gettingTrackItem and blanks artist, album, year and Shoutcast.
 */
package com.mivorio.dev180329.app893586;

final class Audio466024ShowTrackInfoRunnable implements Runnable {
  final Audio466024 activity;
  final AudioItem item;
  
  Audio466024ShowTrackInfoRunnable(Audio466024 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Called last, since showDialog runs the activity's dialog callbacks before it returns.
    this.activity.showDialog(2);
  }
}
