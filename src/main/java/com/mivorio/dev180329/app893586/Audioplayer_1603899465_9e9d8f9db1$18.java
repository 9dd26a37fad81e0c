package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899465_9e9d8f9db1$18 implements Runnable
{
	final AudioItem item;
	final Audioplayer_1603899465_9e9d8f9db1 activity;
	
	Audioplayer_1603899465_9e9d8f9db1$18(Audioplayer_1603899465_9e9d8f9db1 this$0, AudioItem item) {
		activity = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		// Hide progress dialog
		activity.removeDialog(3);
		
		// Show details for selected stream
		activity.finishInfoTask();
		activity.refreshDetailsView();
		activity.detailName = item.name;
		// No track info exists on this path, so those fields are always empty.
		activity.detailArtist = "";
		activity.detailTrack = "";
		activity.detailAlbum = "";
		activity.detailExtra = "";
		activity.detailDescription = item.description;
		activity.updateDetails();
		activity.detailsReady = true;
		
		// Show details dialog after data loads
		activity.showDialog(2);
	}
}
