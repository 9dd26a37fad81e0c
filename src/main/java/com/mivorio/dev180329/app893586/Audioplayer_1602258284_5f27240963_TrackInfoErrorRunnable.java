/*
 * Error callback for a track info lookup: run removes dialog 3 and shows a long toast with
 * unable_to_get_track_info, and changes no track info field.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1602258284_5f27240963_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1602258284_5f27240963 owner;
  
  Audioplayer_1602258284_5f27240963_TrackInfoErrorRunnable(Audioplayer_1602258284_5f27240963 activity)
  {
    owner = activity;
  }
  
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
