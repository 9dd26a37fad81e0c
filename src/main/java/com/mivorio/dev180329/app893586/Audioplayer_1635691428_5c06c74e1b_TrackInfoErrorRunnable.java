/*
 * Unlike the show and loaded runnables for this activity, it leaves trackInfoTask and
 * gettingTrackItem as they are and does not open dialog 2. The toast text is
 * unable_to_get_track_info, with the activity as its context.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; no track fields change.
 */
final class Audioplayer_1635691428_5c06c74e1b_TrackInfoErrorRunnable implements Runnable {
    
    final Audioplayer_1635691358_44c9b47cfa activity;

    Audioplayer_1635691428_5c06c74e1b_TrackInfoErrorRunnable(final Audioplayer_1635691358_44c9b47cfa activity) {
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
