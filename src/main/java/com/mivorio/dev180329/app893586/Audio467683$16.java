package com.mivorio.dev180329.app893586;

final class Audio467683$16 implements StreamInfoTask.DownloadListener2
{
	final Audio467683 outer;
    final AudioItem item;

	Audio467683$16(Audio467683 audio467683, AudioItem a1)
	{
		outer = audio467683;
		item = a1;
	}

	@Override
	public final void onResult(TrackResult t)
	{
		Audio467683.access$3300(outer, item, t);
	}

	@Override
	public final void onStatus(String message, int status)
	{
		// Only statuses -3 and -1 record the message. All other statuses are ignored.
		if(status == -3 || status == -1)
			outer.streamErrorMessage = message;
	}
}
