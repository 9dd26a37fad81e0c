package com.mivorio.dev180329.app893586;

final class Audio467025$18 implements Runnable
{
	final Audio467025 this$0;
	final AudioItem		 val$track;
	
	Audio467025$18(final Audio467025 this$0, final AudioItem val$track)
	{
		this.this$0 = this$0;
		this.val$track = val$track;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoItem = null;
		// Fallback with no fetched info: only title and description are taken from the track,
		// and the rest are blanked.
		this.this$0.trackInfoTitle		 = val$track.title;
		this.this$0.trackInfoArtist	   = "";
		this.this$0.trackInfoAlbum		= "";
		this.this$0.trackInfoYear		 = "";
		this.this$0.trackInfoShoutcast    = "";
		this.this$0.trackInfoDescription  = val$track.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
