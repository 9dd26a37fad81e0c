/*
 * Reports a failed track-info lookup on an Audio467034 screen with a long toast; track fields and
 * lookup state are not changed.
 */
package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467034TrackInfoErrorRunnable implements Runnable
{
	Audio467034TrackInfoErrorRunnable(Audio467034 outer) {
        this.outer = outer;
    }

    @Override
    public final void run()
	{
		// Dialog 3 is removed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    private final Audio467034 outer;
}
