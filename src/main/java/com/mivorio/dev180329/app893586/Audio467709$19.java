package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467709$19 implements Runnable {
      final Audio467709 this$0;

      Audio467709$19(Audio467709 audio467709) {
            super();
            this$0 = audio467709;
      }

      @Override
      public final void run() {
            this$0.removeDialog(3);
            // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden
            // behind it.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
      }
}
