package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467683$19 implements Runnable
{
	final Audio467683 outer;

	Audio467683$19(Audio467683 audio467683)
	{
		outer = audio467683;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
