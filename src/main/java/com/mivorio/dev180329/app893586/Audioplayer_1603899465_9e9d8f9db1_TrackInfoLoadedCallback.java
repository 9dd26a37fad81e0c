/*
 * Handles a completed track info lookup for one item. onTrackInfo closes dialog 3, clears
 * trackInfoTask and gettingTrackItem, fills the activity's trackInfo fields from the item and the
 * fetched info, then opens dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899465_9e9d8f9db1_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audioplayer_1635691358_44c9b47cfa activity;
	
	Audioplayer_1603899465_9e9d8f9db1_TrackInfoLoadedCallback(Audioplayer_1635691358_44c9b47cfa activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
	    // Hide progress dialog
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blank and the description comes from the item on both branches, so only
		// artist, album and year depend on trackInfo.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set after the scroll reset so the dialog sees complete details.
		activity.showingTrackInfo = true;
		
		// Show details dialog after data loads
		activity.showDialog(2);
	}
}
