/*
 * Success callback for a track info lookup on one item. onTrackInfo closes dialog 3, clears
 * infoTask and pendingTrackItem, writes the track info fields, resets the scroll and opens dialog
 * 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1625847743_e06d360486_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1625847743_e06d360486 activity;
  final AudioItem item;

  Audioplayer_1625847743_e06d360486_TrackInfoLoadedCallback(Audioplayer_1625847743_e06d360486 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Null track info clears artist, album and year so no values from an earlier track remain.
    // Title and description always come from the item.
    this.activity.removeDialog(3);
    // Cleared before the fields are written, so no lookup stays recorded once its result has
    // arrived.
    this.activity.infoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Blank on both branches; no value from info is copied here.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Reset to 0 so the dialog starts at its top.
    this.activity.trackInfoScrollY = 0;
    // Set before the dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
