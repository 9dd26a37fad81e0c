package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio466024$19 implements Runnable {
  final Audio466024 this$0;
  
  Audio466024$19(Audio466024 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
