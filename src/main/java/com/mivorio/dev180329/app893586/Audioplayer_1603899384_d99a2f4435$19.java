package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audioplayer_1603899384_d99a2f4435$19 implements Runnable
{
	final Audioplayer_1603899384_d99a2f4435 this$0;

	Audioplayer_1603899384_d99a2f4435$19(
			Audioplayer_1603899384_d99a2f4435 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
