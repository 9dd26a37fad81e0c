/*
 * Failure runnable for a track info lookup on Audioplayer_1616225128_96bbfc4cd0. Its toast uses
 * the unable_to_get_track_info string, and pendingTrackTask, pendingTrackItem and the track info
 * fields stay as they were.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1616225128_96bbfc4cd0_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1616225128_96bbfc4cd0 activity;

    Audioplayer_1616225128_96bbfc4cd0_TrackInfoFailedRunnable( Audioplayer_1616225128_96bbfc4cd0 activity )
    {
        this.activity = activity;
    }

        /**
         * Removes dialog 3 without showing dialog 2, and reports the failure with a toast instead.
         */
        @Override
        public final void run()
        {
            activity.removeDialog( 3 );
            Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }
}
