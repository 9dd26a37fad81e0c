/*
 * Fallback for the track info dialog when only the item is known. run closes dialog 3, clears
 * trackInfoTask and gettingTrackItem, fills title and description from the item, blanks the other
 * fields and shows dialog 2.
 */
package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899465_9e9d8f9db1_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audioplayer_1635691358_44c9b47cfa activity;
	
	Audioplayer_1603899465_9e9d8f9db1_ShowTrackInfoRunnable(Audioplayer_1635691358_44c9b47cfa activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		// Hide progress dialog
		activity.removeDialog(3);
		
		// Show details for selected stream
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// No track info exists on this path, so those fields are always empty.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset to 0 so the dialog starts at the top and no earlier scroll offset is carried over.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		// Show details dialog after data loads
		activity.showDialog(2);
	}
}
