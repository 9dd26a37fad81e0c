/*
 * Fallback that shows the track info dialog from the item alone. It removes dialog 3, clears
 * trackInfoTask and gettingTrackInfo, fills the title and description from the item, blanks the
 * rest, resets the scroll to 0 and opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audioplayer_1616054657_f8256b7656_ShowTrackInfoRunnable implements Runnable {
   final Audioplayer_1616054657_f8256b7656 activity;
   final AudioItem item;

   Audioplayer_1616054657_f8256b7656_ShowTrackInfoRunnable(Audioplayer_1616054657_f8256b7656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Both lookup references are cleared first, so the activity holds no pending lookup once the
      // dialog is up.
      this.activity.trackInfoTask = null;
      this.activity.gettingTrackInfo = null;
      // The fields are blanked rather than left alone, so an earlier track's artist, album, year
      // and shoutcast values never show for this item.
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      // showingTrackInfo is set before the dialog is shown.
      this.activity.showDialog(2);
   }
}
