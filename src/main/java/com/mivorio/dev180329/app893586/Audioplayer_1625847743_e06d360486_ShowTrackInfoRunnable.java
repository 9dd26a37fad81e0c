/*
 * Shows dialog 2 from the item alone, without lookup data. run closes dialog 3, clears infoTask
 * and pendingTrackItem, and sets the fields. It then resets the scroll to 0 and sets
 * showingTrackInfo before calling showDialog(2).
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1625847743_e06d360486_ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1625847743_e06d360486 activity;
  final AudioItem item;

  /**
   * Shows the track info dialog with only the item's title and description. The other fields are
   * cleared so no earlier values remain.
   */
  Audioplayer_1625847743_e06d360486_ShowTrackInfoRunnable(Audioplayer_1625847743_e06d360486 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    // Both lookup references are cleared before any field is written.
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
