/*
 * Success path of a track-info lookup for one item. infoTask and pendingItem are cleared, the
 * fields are rebuilt from the item and the optional TrackInfo, and dialog 2 is shown. With a null
 * TrackInfo the result is identical to Audio465980ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio465980TrackInfoLoadedCallback implements TrackInfoCallback
{
   final Audio465980 activity;
   final AudioItem item;

   Audio465980TrackInfoLoadedCallback(Audio465980 audio, AudioItem audioItem)
   {
      activity = audio;
      item = audioItem;
   }

   @Override
   final public void onTrackInfo(TrackInfo trackInfo)
   {
      // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.pendingItem = null;
      activity.trackInfoTitle = item.title;
      // With no track info, artist, album and year are blanked rather than left from an earlier
      // track.
      if (trackInfo != null)
      {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      // Blank on both branches, so this path never fills the Shoutcast field.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The scroll offset is reset before showingTrackInfo is set and the dialog is shown.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      // Called after all fields are set, because showDialog runs the activity's dialog callbacks
      // before returning.
      activity.showDialog(2);
   }
}
