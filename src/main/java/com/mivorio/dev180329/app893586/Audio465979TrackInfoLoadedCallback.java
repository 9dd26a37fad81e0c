/*
 * Success path of a track-info lookup for one item on an Audioplayer_1635691395_c596a3664b
 * activity. trackInfoTask and pendingItem are cleared, the fields are rebuilt from the item and
 * the optional TrackInfo, and dialog 2 is shown. A null TrackInfo leaves the same state as
 * Audio465979ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio465979TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audioplayer_1635691395_c596a3664b audio;
    final AudioItem item;

  Audio465979TrackInfoLoadedCallback(final Audioplayer_1635691395_c596a3664b activity, final AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  /**
   * Artist, album and year are blanked when trackInfo is null, so values from an earlier track
   * never carry over.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
    {
    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
    // item.
    this.audio.removeDialog(3);
    // Also cleared by the fallback runnable, so either way of ending the lookup leaves these two
    // fields null.
    this.audio.trackInfoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
      {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
      }
    else
      {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      }
    // The Shoutcast field is always cleared on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // Called last, since showDialog runs the activity's dialog callbacks before it returns.
    this.audio.showDialog(2);
    return;
    }
}
