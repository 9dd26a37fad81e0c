package com.mivorio.dev180329.app893586;

final class Audioplayer_1603899465_9e9d8f9db1$17 implements TrackInfoCallback
{
	final AudioItem item;
	final Audioplayer_1603899465_9e9d8f9db1 activity;
	
	Audioplayer_1603899465_9e9d8f9db1$17(Audioplayer_1603899465_9e9d8f9db1 this$0, AudioItem item) {
		activity = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
	    // Hide progress dialog
		activity.removeDialog(3);
		activity.finishInfoTask();
		activity.detailName = item.name;
		// A null result still opens the dialog, with empty artist, track and album.
		if (trackInfo != null)
		{
			activity.detailArtist = trackInfo.artist;
			activity.detailTrack = trackInfo.title;
			activity.detailAlbum = trackInfo.album;
		}
		else
		{
			activity.detailArtist = "";
			activity.detailTrack = "";
			activity.detailAlbum = "";
		}
		activity.detailExtra = "";
		activity.detailDescription = item.description;
		activity.updateDetails();
		// Set after updateDetails so the view refresh and the dialog see complete details.
		activity.detailsReady = true;
		activity.refreshDetailsView();
		
		// Show details dialog after data loads
		activity.showDialog(2);
	}
}
