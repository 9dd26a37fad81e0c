/*
 * Handles a finished track-info lookup for one item. It closes dialog 3, clears infoTask and
 * pendingItem so no lookup counts as pending, copies the result into the activity's track fields
 * and opens dialog 2. Every field is set before showDialog is called, so the dialog is built from
 * this item's values.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1632649836_a02ab84abe_TrackInfoLoadedCallback implements TrackInfoCallback {
final Audio467709 activity;
final AudioItem item;

   Audioplayer_1632649836_a02ab84abe_TrackInfoLoadedCallback(final Audio467709 activity, final AudioItem audioItem)
   {
      this.activity = activity;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // The previous track's album, artist and year are always overwritten, with empty strings
      // when trackInfo is null. The shoutcast field is always cleared, and the title and description
      // come from the item.
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.pendingItem = null;
      activity.trackTitle = item.title;
      if (trackInfo != null)
      {
         activity.trackAlbum = trackInfo.album;
         activity.trackArtist = trackInfo.artist;
         activity.trackYear = trackInfo.year;
      }
      else
      {
         activity.trackAlbum = "";
         activity.trackArtist = "";
         activity.trackYear = "";
      }
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;
      // Each newly shown result starts scrolled to the top.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
