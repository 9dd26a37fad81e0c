/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info string in a toast, using
 * the activity itself as the context.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1632649836_a02ab84abe_TrackInfoErrorRunnable implements Runnable {
final Audio467709 activity;

   Audioplayer_1632649836_a02ab84abe_TrackInfoErrorRunnable(final Audio467709 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      // Shows a long toast. The track fields and showingTrackInfo are left unchanged.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
