/*
 * Failure path of a track info lookup. It closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving trackInfoTask and gettingTrackInfo as they are.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info is unavailable.
 */
final class Audioplayer_1616054657_f8256b7656_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1616054657_f8256b7656 activity;

   Audioplayer_1616054657_f8256b7656_TrackInfoErrorRunnable(Audioplayer_1616054657_f8256b7656 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Only dialog 3 is removed; the track info fields and showingTrackInfo stay as they were.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
