/*
 * Applies one TrackInfo lookup result for an AudioItem to the Audio467025 track info fields and
 * then opens dialog 2. A null result behaves like Audio467025ShowTrackInfoRunnable.
 */
package com.mivorio.dev180329.app893586;

final class Audio467025TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio467025 activity;
	final AudioItem		 track;
	
	Audio467025TrackInfoLoadedCallback(final Audio467025 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		// The task and item references are cleared before the fields change, so the activity holds
		// neither once this runs.
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = track.title;
		
		// With no track info, artist, album and year are blanked. Title and description always
		// come from the track.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist	= trackInfo.artist;
			this.activity.trackInfoAlbum	   = trackInfo.album;
			this.activity.trackInfoYear	   = trackInfo.year;
		}
		
		else
		{
			this.activity.trackInfoArtist	= "";
			this.activity.trackInfoAlbum	   = "";
			this.activity.trackInfoYear	   = "";
		}
		
		// Shoutcast is blank on this path, whatever trackInfo contains.
		this.activity.trackInfoShoutcast  = "";
		this.activity.trackInfoDescription = track.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
