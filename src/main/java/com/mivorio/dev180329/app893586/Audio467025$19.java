package com.mivorio.dev180329.app893586;

import android.widget.Toast;

final class Audio467025$19 implements Runnable
{
	final Audio467025 this$0;
	
	Audio467025$19(final Audio467025 this$0)
	{
		this.this$0 = this$0;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
