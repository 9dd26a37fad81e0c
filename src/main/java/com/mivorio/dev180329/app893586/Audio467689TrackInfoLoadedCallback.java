/*
 * Receives a TrackInfo lookup result for the AudioItem captured at construction and shows it in
 * dialog 2 of an Audio467689 owner. Before writing the fields it removes dialog 3 and nulls
 * infoTask and pendingItem, so those references are cleared for found and missing results alike.
 */
package com.mivorio.dev180329.app893586;

final class Audio467689TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	Audio467689TrackInfoLoadedCallback(Audio467689 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new track info.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// Without track info, artist, album and year are set to empty strings so no values from an
		// earlier item stay on screen.
		if(info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for an item.
		activity.trackInfoShoutcast = "";
		// The description comes from the item on both branches.
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio467689 activity;
	final AudioItem item;
}
