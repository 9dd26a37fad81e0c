/*
 * Fallback that swaps dialog 3 for dialog 2 using the item alone. It clears infoTask and
 * pendingItem and blanks artist, album, year and Shoutcast.
 */
package com.mivorio.dev180329.app893586;

final class Audio465980ShowTrackInfoRunnable implements Runnable
{
   final Audio465980 activity;
   final AudioItem item;

   Audio465980ShowTrackInfoRunnable(Audio465980 audio, AudioItem audioItem)
   {
      activity = audio;
      item = audioItem;
   }

   @Override
   final public void run()
   {
      // Same steps as the track-info callback, but with only the item's title and description.
      activity.removeDialog(3);
      // Cleared exactly as in Audio465980TrackInfoLoadedCallback, so both ways of ending the
      // lookup leave infoTask and pendingItem null.
      activity.infoTask = null;
      activity.pendingItem = null;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
