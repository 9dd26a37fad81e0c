/*
 * Failure path of the lookup: it shows a long unable_to_get_track_info toast and leaves infoTask,
 * pendingItem and the track-info fields unchanged.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio465980TrackInfoErrorRunnable implements Runnable
{
   final Audio465980 activity;

   Audio465980TrackInfoErrorRunnable(Audio465980 audio)
   {
      activity = audio;
   }

   @Override
   final public void run()
   {
      activity.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
