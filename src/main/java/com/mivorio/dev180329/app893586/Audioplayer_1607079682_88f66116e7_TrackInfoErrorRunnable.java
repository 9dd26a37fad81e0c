/*
 * Failure handler for a track info lookup on the owner: run closes dialog 3 and shows a long toast
 * with unable_to_get_track_info, while infoTask, pendingTrackItem and the track info fields stay
 * as they were.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audioplayer_1607079682_88f66116e7_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1607079682_88f66116e7 owner;

    /**
     * Constructor.
     * @param owner The GUI instance.
     */
    Audioplayer_1607079682_88f66116e7_TrackInfoErrorRunnable(Audioplayer_1607079682_88f66116e7 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and no track info dialog opens; the user sees only a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
