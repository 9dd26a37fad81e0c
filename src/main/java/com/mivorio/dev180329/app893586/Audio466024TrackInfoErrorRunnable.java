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
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
