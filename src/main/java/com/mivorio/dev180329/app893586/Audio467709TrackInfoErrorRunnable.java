/*
 * Handles a failed track-info lookup on Audio467709: it removes dialog 3 and tells the user, with
 * a long toast, that the track info could not be fetched.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467709TrackInfoErrorRunnable implements Runnable {
      final Audio467709 activity;

      Audio467709TrackInfoErrorRunnable(Audio467709 activity) {
            super();
            this.activity = activity;
      }

      @Override
      public final void run() {
            activity.removeDialog(3);
            // Dialog 3 is removed first so the message is not hidden behind it.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
