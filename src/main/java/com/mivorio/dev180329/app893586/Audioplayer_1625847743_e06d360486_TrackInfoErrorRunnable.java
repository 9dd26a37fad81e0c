/*
 * Failure runnable for a track info lookup. It closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, changing no field on the activity.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1625847743_e06d360486_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1625847743_e06d360486 activity;

  Audioplayer_1625847743_e06d360486_TrackInfoErrorRunnable(Audioplayer_1625847743_e06d360486 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
