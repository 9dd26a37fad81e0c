/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 * Unlike the success path, it clears neither trackInfoTask nor pendingItem and does not open
 * dialog 2.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1635691395_c596a3664b_TrackInfoErrorRunnable
   implements Runnable
{
   final Audioplayer_1635691395_c596a3664b owner;

   Audioplayer_1635691395_c596a3664b_TrackInfoErrorRunnable(Audioplayer_1635691395_c596a3664b owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      // The owner activity is used as the toast context.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
