/*
 * Failure path: removes dialog 3 and shows a long toast, leaving trackInfoTask, gettingTrackItem
 * and the track-info fields untouched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio466024TrackInfoErrorRunnable implements Runnable {
  final Audio466024 activity;
  
  Audio466024TrackInfoErrorRunnable(Audio466024 audio) {
    this.activity = audio;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
