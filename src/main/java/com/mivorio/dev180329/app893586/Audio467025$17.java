package com.mivorio.dev180329.app893586;

final class Audio467025$17 implements TrackInfoCallback
{
	final Audio467025 this$0;
	final AudioItem		 val$track;
	
	Audio467025$17(final Audio467025 this$0, final AudioItem val$track)
	{
		this.this$0 = this$0;
		this.val$track = val$track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = val$track.title;
		
		// With no track info, artist, album and year are blanked. Title and description always
		// come from the track.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist	= trackInfo.artist;
			this.this$0.trackInfoAlbum	   = trackInfo.album;
			this.this$0.trackInfoYear	   = trackInfo.year;
		}
		
		else
		{
			this.this$0.trackInfoArtist	= "";
			this.this$0.trackInfoAlbum	   = "";
			this.this$0.trackInfoYear	   = "";
		}
		
		this.this$0.trackInfoShoutcast  = "";
		this.this$0.trackInfoDescription = val$track.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
