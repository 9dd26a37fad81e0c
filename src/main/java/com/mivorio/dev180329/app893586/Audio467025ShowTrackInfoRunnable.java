/*
 * Shows the Audio467025 track info dialog for one AudioItem without a lookup result. It sets the
 * same fields as Audio467025TrackInfoLoadedCallback does for a null TrackInfo.
 */
package com.mivorio.dev180329.app893586;

final class Audio467025ShowTrackInfoRunnable implements Runnable
{
	final Audio467025 activity;
	final AudioItem		 track;
	
	Audio467025ShowTrackInfoRunnable(final Audio467025 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The activity's task and item references are dropped before the fields are written.
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		// Fallback with no fetched info: only title and description are taken from the track,
		// and the rest are blanked.
		this.activity.trackInfoTitle		 = track.title;
		this.activity.trackInfoArtist	   = "";
		this.activity.trackInfoAlbum		= "";
		this.activity.trackInfoYear		 = "";
		this.activity.trackInfoShoutcast    = "";
		this.activity.trackInfoDescription  = track.description;
		// The scroll offset restarts at 0 each time dialog 2 is opened this way.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
